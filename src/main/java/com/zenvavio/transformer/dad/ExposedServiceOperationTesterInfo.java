/*
 * Holds the settings of an exposed service operation tester: one optional group name on top of
 * what TBeanInfo carries. The group is read and written through the getter and setter, and each
 * change sends a change notification. A lazily built descriptor container joins TBeanInfo's
 * descriptors with the local "group" descriptor; both endConstructionImpl and getDescriptors read
 * from it. The simple-value list adds the group to the parent's values. The tester class is given
 * as ExposedServiceOperationTester, and the file name is built from two group names.
 */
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
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.tbeans.testers.ExposedServiceOperationTester;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**

* EsoTesting data.

* <PRE>
*   Structure:
*    &lt;xsd:complexType name=&quot;ExposedServiceOperationTesterInfo&quot;&gt;
*      &lt;xsd:complexContent&gt;
*        &lt;xsd:extension base=&quot;TBeanInfo&quot;&gt;
*          &lt;xsd:sequence&gt;
*            &lt;xsd:element name=&quot;group&quot; type=&quot;tmd:Name&quot; minOccurs=&quot;0&quot; maxOccurs=&quot;1&quot;/&gt;
*          &lt;/xsd:sequence&gt;
*        &lt;/xsd:extension&gt;
*      &lt;/xsd:complexContent&gt;
*    &lt;/xsd:complexType&gt;

* </PRE>
* @see ExposedServiceOperationTester
*/

public class ExposedServiceOperationTesterInfo extends TBeanInfo
{
    //~ Instance variables ---------------------------------------------------------------------------

    private Name _group;

    //~ Methods --------------------------------------------------------------------------------------

    // GETTERS/SETTERS
    //----------------------------------------------

    /**
     * Gets the Group
     *
     */
    public Name getGroup( )
    {
        return _group;
    }

    /**
     * Sets the Group
     *
     * @param aValue the new value
     */
    public void setGroup( Name aValue, ConfigUpdater originator )
    {
        // The old value is read before the field is overwritten, so the notification carries both
        // the previous and the new group.
        Name existing = getGroup( );
        _group = aValue;
        fireChangedNotification( "group", -1, existing, aValue, originator );
    }

    // INITIALISE
    //----------------------------------------------

    /**
     * Inits this ExposedServiceOperationTesterInfo
     *
     */
    @Override
    public void init( )
    {
        // The parent is reset first, then the local field, so the whole object starts out unset.
        super.init( );
        _group = null;
    }

    // ENDCONSTRUCTION
    //----------------------------------------------

    /**
     * EndConstruction method. Do not call directly.
     *
     * @param decoder The calling decoder
     * @param parent The parent object
     */
    @Override
    protected void endConstructionImpl( ConfigDecodableDecoder decoder, ConfigDecodable parent ) throws ConfigFileStructureException
    {
        // The parent's fields are finished first; only then are the local descriptors handled,
        // starting at the offset the container gives for this class's own fields.
        super.endConstructionImpl( decoder, parent );
        ConfigObject.endConstruction(
            ExposedServiceOperationTesterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors( ), ExposedServiceOperationTesterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset( ), false, this );
    }

    // DESCRIPTOR RELATED
    //----------------------------------------------

    private static class ExposedServiceOperationTesterInfoDescriptorsHolder
    {
        /**
         * Being inside a nested static class, the container is only created when
         * DESCRIPTORS_CONTAINER is first used, and it is then shared by every instance.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer( 
        		ExposedServiceOperationTesterInfo.class, TBeanInfo.getTBeanInfoDescriptors( ), makeExposedServiceOperationTesterInfoDescriptors( ), null );
    }

    private static Collection<XMLFieldDescriptor> makeExposedServiceOperationTesterInfoDescriptors( )
    {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>( );
        // Minimum 0 and maximum 1 match the schema above, so a file without a group element still
        // decodes.
        l.add( new XMLFieldDescriptor( "group", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1 ) );
        return l;
    }

    /**
     * Descriptors for this object.
     *
     * @return the descriptors
     */
    protected static OrderedXMLFieldDescriptors getExposedServiceOperationTesterInfoDescriptors( )
    {
        return ExposedServiceOperationTesterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors( );
    }

    /**
     * Descriptors for this object.
     *
     * @return the descriptors
     */
    @Override
    protected OrderedXMLFieldDescriptors getDescriptors( )
    {
        return getExposedServiceOperationTesterInfoDescriptors( );
    }

    /**
     * Gets the values of field of this object
     * that are of the casted type
     *
     * @return the values of field
     */
    @Override
    protected com.zenvavio.validation.ValidatedValue[] getFieldValuesOfTypeSimple( )
    {
        // The parent's simple values come back as a lazy list object, which may hold nothing, and
        // the group is appended to it.
        Object l = super.getFieldValuesOfTypeSimple( );
        // A null group adds no entry, so with no parent values and no group the size is 0 and the
        // shared empty array is returned.
        if ( _group != null )
        {
            l = com.zenvavio.transformer.util.LazyList.add( l, _group );
        }

        int size = com.zenvavio.transformer.util.LazyList.size( l );
        if ( size == 0 )
        {
            return EMPTY_SIMPLE_ARRAY;
        }
        // When the lazy list is already an array of ValidatedValue, it is returned directly
        // without copying.
        if ( l instanceof com.zenvavio.validation.ValidatedValue[] )
        {
            return ( (com.zenvavio.validation.ValidatedValue[]) l );
        }
        // Otherwise the items are copied one by one into a new array of the counted size. For
        // example, one parent value plus a set group gives an array of length 2 with the group
        // last.
        com.zenvavio.validation.ValidatedValue[] a = new com.zenvavio.validation.ValidatedValue[size];
        for ( int i = 0; i < size; ++i )
        {
            a[i] = (com.zenvavio.validation.ValidatedValue) com.zenvavio.transformer.util.LazyList.get( l, i );
        }
        return a;
    }

    //~ Methods impl ---------------------------------------------------------------------------------
    @Override
    public Class getSuperClass( )
    {
        // Gives the tester class this info describes, in place of the superclass used by
        // TBeanInfo.
        return ExposedServiceOperationTester.class;
    }

    /**
     * Gets the canonical config file name
     *
     * @return the config file name
     */
    @Override
    public String getCanonicalConfigFileName( )
    {
        // The name comes from the namer for objects not tied to a group, using the service
        // functions and service testers group names.
        return ConfigFileNamerUtils.getConfigFileNameForNonGroupRelated( this, GroupName.SERVICE_FUNCTIONS, GroupName.SERVICE_TESTERS );
    }
}
