package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.tbeans.serviceperformers.ServicePerformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A TBean database info class that backs the XML configuration for a
 * {@link ServicePerformer} class.
 */
public class ServicePerformerInfo extends TBeanInfo {


    // Fields from schema

    /** Java field corresponding to field <b>group</b> in XML schema  */
    private String _group; 

    //
    // Getters and setters for fields
    //

    /**
     * Returns value of field '<b>group</b>'.
     */
    public String getGroup() {
        return _group;
    }

    /**
     * Sets value of field '<b>group</b>'.
     */
    public void setGroup(String aValue, ConfigUpdater originator) {
        // The previous group is captured for the change notification; null clears the field.
        String existing = getGroup();

        _group = aValue;

        fireChangedNotification("group", -1, existing, aValue, originator);
    }

    @Override
	public void init() {
        // TBeanInfo state is reset before the local group field.
        super.init();

        _group = null;
    }

    @Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        // Superclass fields are finished first, then the local descriptors at their offset after
        // the inherited ones.
        super.endConstructionImpl(decoder, parent);

        ConfigObject.endConstruction(ServicePerformerInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ServicePerformerInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    private static class ServicePerformerInfoDescriptorsHolder {
        /**
         * Lazily built once on first access; inherited TBeanInfo descriptors precede the local
         * group descriptor.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(ServicePerformerInfo.class, TBeanInfo.getTBeanInfoDescriptors(), makeServicePerformerInfoDescriptors(), null);
    }

    private static Collection<XMLFieldDescriptor> makeServicePerformerInfoDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
         // elements:
        l.add(new XMLFieldDescriptor("group", "xs:string", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return l;
    }

    /**
     * Returns ordered descriptors for the XML configurable fields in instances of this class and its superclasses.
     */
    protected static OrderedXMLFieldDescriptors getServicePerformerInfoDescriptors() {
        return ServicePerformerInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
	protected OrderedXMLFieldDescriptors getDescriptors() {
        return getServicePerformerInfoDescriptors();
    }

    /**
     * Returns the class from the superclass hierarchy of this class corresponding to the superclass of the actual
     * component described by this info class.
     */
    @Override
	public Class getSuperClass() {
        // Unlike the builder info, the class is referenced directly, so it is resolved when this
        // class links, not looked up by name.
        return ServicePerformer.class;
    }

    /**
     * Computes a suggested name for a serialized configuration file for an instance of this class, based on
     * configuration and introspection interfaces of the object.
     */
    @Override
	public String getCanonicalConfigFileName() {
        // The name is derived from the service functions group and the service performers
        // subgroup, not from the group field.
        return ConfigFileNamerUtils.getConfigFileNameForNonGroupRelated(this, GroupName.SERVICE_FUNCTIONS, GroupName.SERVICE_PERFORMERS);
    }

}
