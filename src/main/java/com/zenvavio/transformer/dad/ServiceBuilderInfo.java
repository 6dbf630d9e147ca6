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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A TBean database info class that backs the XML configuration for a
 * {@link com.zenvavio.transformer.tbeans.servicebuilders.ServiceBuilder} class.
 */
public class ServiceBuilderInfo extends TBeanInfo {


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
        // The old value is read before assignment so the change notification carries both the
        // previous and the new value; null is accepted and clears the field.
        String existing = getGroup();
        _group = aValue;
        fireChangedNotification("group", -1, existing, aValue, originator);
    }

    @Override
	public void init() {
        super.init();

        // The superclass is reset first, then the local field, so a reinitialised instance starts
        // with no group.
        _group = null;
    }

    @Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        // Inherited fields are finished before the local descriptors, whose offset places them
        // after the TBeanInfo descriptors.
        super.endConstructionImpl(decoder, parent);

        ConfigObject.endConstruction(ServiceBuilderInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ServiceBuilderInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    private static class ServiceBuilderInfoDescriptorsHolder {
        /**
         * The holder class defers building the descriptors until first use, and the JVM runs that
         * initialisation once; the inherited TBeanInfo descriptors come first, then the local
         * ones.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(ServiceBuilderInfo.class, TBeanInfo.getTBeanInfoDescriptors(), makeServiceBuilderInfoDescriptors(), null);
    }

    private static Collection<XMLFieldDescriptor> makeServiceBuilderInfoDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
         // elements:
        l.add(new XMLFieldDescriptor("group", "xs:string", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return l;
    }

    /**
     * Returns ordered descriptors for the XML configurable fields in instances of this class and its superclasses.
     */
    protected static OrderedXMLFieldDescriptors getServiceBuilderInfoDescriptors() {
        return ServiceBuilderInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
	protected OrderedXMLFieldDescriptors getDescriptors() {
        return getServiceBuilderInfoDescriptors();
    }

    /**
     * Returns the class from the superclass hierarchy of this class corresponding to the superclass of the actual
     * component described by this info class.
     */
    @Override
	public Class getSuperClass() {
    	try {
            // The class is loaded by name through this class's own loader and initialised, so the
            // same loader that loaded this info class must also see ServiceBuilder.
            return Class.forName("com.zenvavio.transformer.tbeans.servicebuilders.ServiceBuilder", true, this.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            // A missing class is a deployment error, so it is rethrown unchecked with the cause
            // kept.
            throw new RuntimeException("ServiceBuilderInfo cound not find ServiceBuilder class", e);
        }
    }

    /**
     * Computes a suggested name for a serialized configuration file for an instance of this class, based on
     * configuration and introspection interfaces of the object.
     */
    @Override
	public String getCanonicalConfigFileName() {
        // The file name is derived from the service functions group and the service builders
        // subgroup, not from the group field.
        return ConfigFileNamerUtils.getConfigFileNameForNonGroupRelated(this, GroupName.SERVICE_FUNCTIONS, GroupName.SERVICE_BUILDERS);
    }

}
