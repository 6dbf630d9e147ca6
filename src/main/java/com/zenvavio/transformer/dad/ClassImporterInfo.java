/*
 * Describes a class importer as a TBeanInfo configuration object. It adds no fields of its own, so
 * its descriptor set is the TBeanInfo descriptors plus an empty local list, and construction only
 * finishes that empty local part after the parent's. Its config file name comes from the
 * external-object-functions and class-importers groups rather than from a group it belongs to, and
 * getSuperClass reports ClassImporterTBean.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.externalobjects.tbeans.ClassImporterTBean;

public class ClassImporterInfo extends TBeanInfo
{
    public void init()
    {
        super.init();
    }

    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
    {
        super.endConstructionImpl(decoder, parent);
        // Runs after the parent's end of construction; with no local fields, the local pass has
        // nothing to set.
        ConfigObject.endConstruction(ClassImporterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ClassImporterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    private static class ClassImporterInfoDescriptorsHolder
    {
        /**
         * The holder class defers building the descriptors until first use; the inherited
         * descriptors come from TBeanInfo.
         */
        private static final com.zenvavio.transformer.configfiles.DescriptorsContainer DESCRIPTORS_CONTAINER =
            new com.zenvavio.transformer.configfiles.DescriptorsContainer(ClassImporterInfo.class,
                TBeanInfo.getTBeanInfoDescriptors(), makeClassImporterInfoDescriptors(), null);
    }

    private static java.util.Collection<com.zenvavio.transformer.configfiles.XMLFieldDescriptor> makeClassImporterInfoDescriptors()
    {
        java.util.List<com.zenvavio.transformer.configfiles.XMLFieldDescriptor> l = new java.util.ArrayList<>();
        // There are no additional fields 
        return l;
    }

    protected static OrderedXMLFieldDescriptors getClassImporterInfoDescriptors()
    {
        return ClassImporterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getClassImporterInfoDescriptors();
    }

    public String getCanonicalConfigFileName()
    {
        return ConfigFileNamerUtils.getConfigFileNameForNonGroupRelated(this, GroupName.EXTERNAL_OBJECT_FUNCTIONS, GroupName.CLASS_IMPORTERS);
    }

    public Class getSuperClass()
    {
        // A fixed class, independent of the object's contents.
        return ClassImporterTBean.class;
    }
}
