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
import com.zenvavio.transformer.externalobjects.tbeans.ComponentTypeNamer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Info object to support User External Component Type Namers.
 * 
 */
public class ComponentTypeNamerInfo
    extends TBeanInfo
{
    // ------------------------------------------------------------
    // Instance data
    // ------------------------------------------------------------

    /**
     *      Configurable group to which the component type namer is related
     *            
     */
    private String _group;    // Optional


    // ------------------------------------------------------------
    // Accessors for group
    // ------------------------------------------------------------

    /**
     * Get the current group.
     * 
     * 
     * @see ComponentTypeNamerInfo#_group
     */
    public String getGroup() { return _group; }

    /**
     * Set the group to a new value and issue a changed notification.
     * 
     * @param aValue The new value for the _group attribute
     * @param originator Identifies the source of the update (allows the update
     * to be filtered out if required
     * @see ComponentTypeNamerInfo#getGroup()
     * @see ComponentTypeNamerInfo#_group
     */

    public void setGroup( String aValue, ConfigUpdater originator )
    {
        // The old value is captured before assignment so the notification carries both values;
        // null clears the optional group.
        String  existing = getGroup();
        _group = aValue;
        fireChangedNotification( "group", -1, existing, aValue, originator );
    }

     // ------------------------------------------------------------
     // Initialisation and finalisation
     // ------------------------------------------------------------

      /**
      * Initializes the receiver part.
      */
    public void init()
    {
        super.init();

        _group = null;

    }

    protected void endConstructionImpl( ConfigDecodableDecoder decoder, ConfigDecodable parent)
        throws ConfigFileStructureException
    {
        super.endConstructionImpl( decoder, parent );
        // The false flag here, unlike a choice object, marks this as a plain sequence of fields.
        ConfigObject.endConstruction(ComponentTypeNamerInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), 
                ComponentTypeNamerInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this );
    }


    private static class ComponentTypeNamerInfoDescriptorsHolder
    {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER;
        static
        {
            // Parent descriptors come from TBeanInfo so the inherited fields are ordered before
            // group.
            DESCRIPTORS_CONTAINER = 
                new DescriptorsContainer(ComponentTypeNamerInfo.class, TBeanInfo.getTBeanInfoDescriptors(), makeComponentTypeNamerInfoDescriptors(), null);
        }
    }


    private static Collection<XMLFieldDescriptor> makeComponentTypeNamerInfoDescriptors()
    {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        // Position 2 with minimum 0 and maximum 1 makes group an optional single string.
        l.add(new XMLFieldDescriptor("group", "xs:string", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return l;
    }


    protected static OrderedXMLFieldDescriptors getComponentTypeNamerInfoDescriptors()
    {
        return ComponentTypeNamerInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }


    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getComponentTypeNamerInfoDescriptors();
    }


    // ------------------------------------------------------------
    // Abstract method implementations
    // ------------------------------------------------------------

    /**
     * Returns the canonical file name that this object would be stored under if
     * saved to disk.
     * 
     */
    public String getCanonicalConfigFileName()
    {
        // The file name does not depend on group; it is placed under the component type namers
        // folder of external object functions.
        return ConfigFileNamerUtils.getConfigFileNameForNonGroupRelated( this, GroupName.EXTERNAL_OBJECT_FUNCTIONS,
                        GroupName.COMPONENT_TYPE_NAMERS );
    }


        /**
         * Any user namer class named here must extend ComponentTypeNamer.
         */
        public Class getSuperClass()
        {
            return ComponentTypeNamer.class;
        }
}
