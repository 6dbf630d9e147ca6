/*
 * Describes a TBeanInfo kind that adds no XML fields of its own: its descriptor container chains
 * the TBeanInfo descriptors with an empty local list, so decoding uses only the inherited fields.
 * getSuperClass ties it to RootObjectFactoryTBean, and getCanonicalConfigFileName derives its file
 * name from the external-object-functions and root-object-factories group names.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.externalobjects.tbeans.RootObjectFactoryTBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RootObjectFactoryInfo extends TBeanInfo {

    public void init() {
        // Only the inherited fields need initialising, as this class declares none.
        super.init();
    }

    // --- Descriptors software ---
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        // Lets TBeanInfo finish its fields, then runs local construction over an empty descriptor
        // list.
        endConstruction(RootObjectFactoryInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), RootObjectFactoryInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    private static class RootObjectFactoryInfoDescriptorsHolder {
        /**
         * The TBeanInfo descriptors are passed as the parent, so the combined descriptors are
         * exactly the inherited ones; the holder builds the container on first use.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(RootObjectFactoryInfo.class, TBeanInfo.getTBeanInfoDescriptors(), makeRootObjectFactoryInfoDescriptors(), null);
    }

    /**
     * Intentionally empty: this class has no XML fields beyond those of TBeanInfo.
     */
    private static Collection<XMLFieldDescriptor> makeRootObjectFactoryInfoDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        return l;
    }

    protected static OrderedXMLFieldDescriptors getRootObjectFactoryInfoDescriptors() {
        return RootObjectFactoryInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    // Implements ConfigObject
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getRootObjectFactoryInfoDescriptors();
    }

    /**
     * The bean type this info applies to.
     */
    public Class getSuperClass() {
        return RootObjectFactoryTBean.class;
    }

    public String getCanonicalConfigFileName() {
        // The name is not tied to any group of this object; it is built from the two fixed group
        // names.
        return ConfigFileNamerUtils.getConfigFileNameForNonGroupRelated(this, GroupName.EXTERNAL_OBJECT_FUNCTIONS, GroupName.ROOT_OBJECT_FACTORIES);
    }

}
