package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.ExposedServiceOperationReference;
import com.zenvavio.transformer.dad.smartreferences.ExposedServiceTesterInfoReference;
import com.zenvavio.transformer.dad.smartreferences.MappingDefinitionReference;
import com.zenvavio.transformer.tbeans.serviceperformers.MessageBasedService;
import com.zenvavio.transformer.tbeans.serviceperformers.MessageBasketService;
import com.zenvavio.transformer.tbeans.serviceperformers.ServicePerformer;
import com.zenvavio.transformer.util.NestedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**

* This class is used to test ExposedServiceOperations
* where applicable.

* <PRE>
*   Structure:
*    &lt;xsd:complexType name=&quot;ExposedServiceOperationTestDefinition&quot;&gt;
*      &lt;xsd:complexContent&gt;
*        &lt;xsd:extension base=&quot;TestDefinition&quot;&gt;
*          &lt;xsd:sequence&gt;
*            &lt;xsd:element name=&quot;service&quot; type=&quot;tmd:Name&quot; minOccurs=&quot;1&quot; maxOccurs=&quot;1&quot;/&gt;
*            &lt;xsd:element name=&quot;operation&quot; type=&quot;tmd:ExposedServiceOperationReference&quot; minOccurs=&quot;1&quot; maxOccurs=&quot;1&quot;/&gt;
*            &lt;xsd:element name=&quot;testerReference&quot; type=&quot;tmd:ExposedServiceTesterInfoReference&quot; minOccurs=&quot;1&quot; maxOccurs=&quot;1&quot;/&gt;
*          &lt;/xsd:sequence&gt;
*        &lt;/xsd:extension&gt;
*      &lt;/xsd:complexContent&gt;
*    &lt;/xsd:complexType&gt;

* </PRE>

*/

public class ExposedServiceOperationTestDefinition extends TestDefinition implements ServiceRelated
{
    //~ Instance variables ---------------------------------------------------------------------------

    private Name _service;
    private ExposedServiceOperationReference _operationReference;
    private ExposedServiceTesterInfoReference _testerReference;

    //~ Methods --------------------------------------------------------------------------------------

    // GETTERS/SETTERS
    //----------------------------------------------

    /**
     * Gets the Service
     *
     */
    public Name getService( )
    {
        return _service;
    }

    /**
     * Sets the Service
     *
     * @param aValue the new value
     */
    public void setService( Name aValue, ConfigUpdater originator )
    {
        Name existing = getService( );
        _service = aValue;
        fireChangedNotification( "service", -1, existing, aValue, originator );
    }

    /**
     * Gets the Operation
     *
     */
    public ExposedServiceOperationReference getOperationReference( )
    {
        return _operationReference;
    }

    /**
     * Sets the Operation
     *
     * @param aValue the new value
     */
    public void setOperationReference( ExposedServiceOperationReference aValue, ConfigUpdater originator )
    {
        // Only a reference built with this object as its container may be set here; the String
        // overload builds it that way.
        assert( ( aValue == null ) || ( aValue.getContainingObject( ) == this ) );
        ExposedServiceOperationReference existing = getOperationReference( );

        // The replaced reference is finished before the field is overwritten, so the old reference
        // is released before the new one takes its place.
        if ( existing != null )
        {
            existing.finished( );
        }

        _operationReference = aValue;
        // Reference state is set after the field is assigned, so it sees the new value, which may
        // be null.
        setReferenceState( aValue );
        // The listener receives both the old and the new value. The old reference has already been
        // finished by this point.
        fireChangedNotification( "operation", -1, existing, aValue, originator );
    }

    /**
     * Sets the smart Operation.
     * <PRE>
     * This is a smart reference, requires a config file name to be defined
     *
     * @param aName the name of the object the reference points to.
     */
    public void setOperationReference( String aName, ConfigUpdater originator )
    {
        ExposedServiceOperationReference ref = null;
        // A null name clears the reference instead of building one. The old reference is still
        // finished.
        if ( aName != null )
        {
            ref = new ExposedServiceOperationReference( this, aName );
        }
        setOperationReference( ref, originator );
    }

    /**
     * Gets the TesterReference
     *
     */
    public ExposedServiceTesterInfoReference getTesterReference( )
    {
        return _testerReference;
    }

    /**
     * Sets the TesterReference
     *
     * @param aValue the new value
     */
    public void setTesterReference( ExposedServiceTesterInfoReference aValue, ConfigUpdater originator )
    {
        // The same ownership rule as for the operation: the reference's containing object must be
        // this definition.
        assert( ( aValue == null ) || ( aValue.getContainingObject( ) == this ) );
        ExposedServiceTesterInfoReference existing = getTesterReference( );

        // The previous tester reference is finished before it is replaced, in the same order as in
        // setOperationReference.
        if ( existing != null )
        {
            existing.finished( );
        }

        _testerReference = aValue;
        setReferenceState( aValue );
        fireChangedNotification( "testerReference", -1, existing, aValue, originator );
    }

    /**
     * Sets the smart TesterReference.
     * <PRE>
     * This is a smart reference, requires a config file name to be defined
     *
     * @param aName the name of the object the reference points to.
     */
    @Override
    public void setTesterReference( String aName, ConfigUpdater originator )
    {
        ExposedServiceTesterInfoReference ref = null;
        if ( aName != null )
        {
            ref = new ExposedServiceTesterInfoReference( this, aName );
        }
        setTesterReference( ref, originator );
    }

    // INITIALISE
    //----------------------------------------------

    /**
     * Inits this ExposedServiceOperationTestDefinition
     *
     */
    @Override
    public void init( )
    {
        // The superclass is reset first, then the three fields of this class are cleared without
        // any change notification.
        super.init( );
        _service = null;
        _operationReference = null;
        _testerReference = null;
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
        super.endConstructionImpl( decoder, parent );
        // Only the local descriptors (service, operation and testerReference), starting at the
        // local offset, are finished here. The inherited fields were already handled by the
        // superclass call.
        ConfigObject.endConstruction(
            ExposedServiceOperationTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors( ), ExposedServiceOperationTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset( ), false, this );
    }

    // DESCRIPTOR RELATED
    //----------------------------------------------

    private static class ExposedServiceOperationTestDefinitionDescriptorsHolder
    {
        /**
         * This is a lazy holder: the container is built on first use. It chains the TestDefinition
         * descriptors ahead of the three local fields.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer( 
            	ExposedServiceOperationTestDefinition.class, TestDefinition.getTestDefinitionDescriptors( ), makeExposedServiceOperationTestDefinitionDescriptors( ), null );
    }

    private static Collection<XMLFieldDescriptor> makeExposedServiceOperationTestDefinitionDescriptors( )
    {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>( );
        // The order must match the xsd sequence in the class comment. Each field is declared with
        // minOccurs 1 and maxOccurs 1, matching the schema.
        l.add( new XMLFieldDescriptor( "service", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1 ) );
        l.add( new XMLFieldDescriptor( "operation", "tmd:ExposedServiceOperationReference", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1 ) );
        l.add( new XMLFieldDescriptor( "testerReference", "tmd:ExposedServiceTesterInfoReference", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1 ) );
        return l;
    }

    /**
     * Descriptors for this object.
     *
     * @return the descriptors
     */
    protected static OrderedXMLFieldDescriptors getExposedServiceOperationTestDefinitionDescriptors( )
    {
        return ExposedServiceOperationTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors( );
    }

    /**
     * Descriptors for this object.
     *
     * @return the descriptors
     */
    @Override
    protected OrderedXMLFieldDescriptors getDescriptors( )
    {
        return getExposedServiceOperationTestDefinitionDescriptors( );
    }

    /**
     * Gets the values of field of this object
     * that are of the casted type
     *
     * @return the values of field
     */
    @Override
    protected SmartReference[] getFieldValuesOfTypeSmartReference( )
    {
        // The superclass result is extended with the two references. Only non-null references are
        // added, so the array length is from 0 to 2 plus the inherited count.
        Object l = super.getFieldValuesOfTypeSmartReference( );
        if ( _operationReference != null )
        {
            l = com.zenvavio.transformer.util.LazyList.add( l, _operationReference );
        }

        if ( _testerReference != null )
        {
            l = com.zenvavio.transformer.util.LazyList.add( l, _testerReference );
        }

        int size = com.zenvavio.transformer.util.LazyList.size( l );
        if ( size == 0 )
        {
            // A shared empty array is returned instead of allocating a new one when there are no
            // references.
            return EMPTY_SMARTREF_ARRAY;
        }
        // If LazyList already holds a typed array, it is returned as is, with no copy.
        if ( l instanceof SmartReference[] )
        {
            return ( (SmartReference[]) l );
        }
        SmartReference[] a = new SmartReference[size];
        for ( int i = 0; i < size; ++i )
        {
            a[i] = (SmartReference) com.zenvavio.transformer.util.LazyList.get( l, i );
        }
        return a;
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
        // Only _service counts as a simple value here. The two references are reported by
        // getFieldValuesOfTypeSmartReference.
        Object l = super.getFieldValuesOfTypeSimple( );
        if ( _service != null )
        {
            l = com.zenvavio.transformer.util.LazyList.add( l, _service );
        }

        int size = com.zenvavio.transformer.util.LazyList.size( l );
        if ( size == 0 )
        {
            return EMPTY_SIMPLE_ARRAY;
        }
        if ( l instanceof com.zenvavio.validation.ValidatedValue[] )
        {
            return ( (com.zenvavio.validation.ValidatedValue[]) l );
        }
        com.zenvavio.validation.ValidatedValue[] a = new com.zenvavio.validation.ValidatedValue[size];
        for ( int i = 0; i < size; ++i )
        {
            a[i] = (com.zenvavio.validation.ValidatedValue) com.zenvavio.transformer.util.LazyList.get( l, i );
        }
        return a;
    }

    //~ Methods impl ---------------------------------------------------------------------------------

    @Override
    public Name getServiceReference( )
    {
        return getService( );
    }

    public void setServiceReference( String s, ConfigUpdater originator )
    {
        setService( new Name( s ), originator );
    }

    /**
     * Sets the target operation by name; the type is not used.
     *
     * @param name the name of the target operation
     * @param type the target type
     * @param originator
     */
    @Override
    public void setTarget( String name, String type, ConfigUpdater originator )
    {
        // The type argument is ignored; only the name is used to build the operation reference.
        setOperationReference( name, originator );
    }

    /**
     * Returns the target object if any, otherwise null
     *
     */
    @Override
    public ConfigObject getTargetObject( )
    {
        // Null is returned when no operation reference is set.
        ExposedServiceOperationReference ref = getOperationReference( );
        return ( ref != null ) ? ref.getObject( ) : null;
    }

    /**
     * Returns the target ref if any, otherwise null
     *
     */
    @Override
    public SmartReference getGenericTargetReference( )
    {
        return getOperationReference( );
    }

    /**
     * Returns the group ref of the target operation if any, otherwise null
     *
     */
    @Override
    public SmartReference getGenericGroupReference( )
    {
        ExposedServiceOperationReference ref = getOperationReference( );
        // Null is returned when no reference is set or when the target is unresolved.
        if ( ref == null )
        {
            return null;
        }
        ExposedServiceOperation eso = (ExposedServiceOperation) ref.getObject( );
        if ( eso != null )
        {
            return eso.getGroupReference( );
        }
        return null;
    }

    /**
     * Returns the tester ref if any, otherwise null
     *
     */
    @Override
    public SmartReference getGenericTesterReference( )
    {
        return getTesterReference( );
    }

    /**
     * Returns the folder location to save to, given the fact that
     * the file is targeting either the definition data directory
     * or the test data directory.
     *
     * @param forTestData whether to get the location for test data or definition data.
     */
    @Override
    public String getFolderName( boolean forTestData )
    {
        String basicPath = super.getFolderName( forTestData );
        if ( basicPath != null )
        {
            // The operations group name is inserted just before the last path segment. Example:
            // "a/b" becomes "a/" + group + "/b". With no slash, index is -1, so the result is the
            // group name followed by a slash and the whole path.
            int index = basicPath.lastIndexOf( "/" );
            return basicPath.substring( 0, index + 1 ) + GroupName.EXPOSED_SERVICE_OPERATIONS.toString( ) + ( ( index < 0 ) ? "/" + basicPath : basicPath.substring( index ) );
        }
        else
        {
            return null;
        }
    }

    /**
     * Verify the service name
     *
     * @param folder the folder to check
     * @return null if all right, error message otherwise.
     */
    @Override
    protected String checkTarget( ConfigFileGroup folder )
    {
        String str = super.checkTarget( folder );
        if ( str != null )
        {
            return str;
        }

        Name ref = getServiceReference( );
        NestedMap parent = folder.getParent( );
        // The check passes when the folder has no parent or no grandparent. Otherwise the service
        // name must equal the grandparent's relative name. A null service always fails.
        if ( ( ref != null ) && ( ( parent == null ) || ( parent.getParent( ) == null ) || ref.strequals( parent.getParent( ).getRelativeName( ) ) ) )
        {
            return null;
        }
        return "Service Name and Directory do not match";
    }

    /**
     * Align Target to current Folder if necessary (the folder may have been modified).
     * <PRE>
     * Update the service to match the directory
     *
     * @param folder the new folder
     * @param originator
     * @return true if there was a change, otherwise false
     */
    @Override
    protected boolean alignTarget( ConfigFileGroup folder, ConfigUpdater originator )
    {
        if ( super.alignTarget( folder, originator ) )
        {
            // The service is renamed to the folder's grandparent. This assumes the folder has a
            // parent and grandparent whenever the superclass reports a change.
            setService( new Name( folder.getParent( ).getParent( ).getRelativeName( ) ), originator );
            return true;
        }
        return false;
    }
    
    public ExposedServiceOperation getOperation() {
    	// This returns null both when no reference is set and when the reference does not resolve.
    	if (_operationReference!=null) {
    		return (ExposedServiceOperation)_operationReference.getObject();
    	}
    	else {
    		return null;
    	}
    }
    
    /**
     * The result is 0 when there is no operation or no resolved mapping. It is 1 for any performer
     * that is not a message-basket service. Otherwise it is the mapping's input count.
     */
    public int getInputDefinitionCount() {
    	ExposedServiceOperation op = getOperation(); 
    	if (op!=null) {
    		ServicePerformer performer = op.dgetPerformer();
    		if (!(performer instanceof MessageBasketService)) {
    			return 1;
    		} else {
    			// A mapping reference that is not set gives 0, as in getInputOutputDefinition.
    			MappingDefinitionReference ref = op.getServiceOperationTargetChoice().getServiceOperationMappingTarget().getMappingReference();
    			MappingDefinition md = (ref!=null) ? (MappingDefinition)ref.getObject() : null;
    			if (md!=null) {
    				return md.getInputDefinitionCount();
    			}
    		}
    	}
    	return 0;
    }

    public InputOutputDefinition getInputOutputDefinition(int p_index) {
    	ExposedServiceOperation op = getOperation(); 
    	if (op!=null) {
    		ServicePerformer performer = op.dgetPerformer();
    		// For performers that are not message based, the input definition at p_index comes
    		// from the mapping target. Message based performers yield null.
    		if (!(performer instanceof MessageBasedService)) {
    			op.getServiceOperationTargetChoice().getServiceOperationMappingTarget().getMappingReference();
    			MappingDefinitionReference ref = op.getServiceOperationTargetChoice().getServiceOperationMappingTarget().getMappingReference();
    	    	if (ref!=null) {
    	    		MappingDefinition md = (MappingDefinition) ref.getObject();
    	        	if (md!=null) {
    	        		return md.getInputDefinition(p_index);
    	        	}
    	    	}
    		} 
    	}
    	return null;
    }
    
    /**
     * Returns the DAD node of the operation: the message target's component or type
     * for a message based service, otherwise the referee of the mapping's input definition
     * at the given index.
     */
    public DadNode getDadNode(int p_index) {
    	ExposedServiceOperation op = getOperation(); 
    	if (op!=null) {
    		ServicePerformer performer = op.dgetPerformer();
    		// Message based services take the node from the message target's current
    		// component-or-type choice. All other performers go through the mapping's input
    		// definition.
    		if (performer instanceof MessageBasedService) {
    			ComponentOrTypeReference ref = op.getServiceOperationTargetChoice().getServiceOperationMessageTarget().getComponentOrType();
    			if (ref!=null) {
    				SmartReference sm = (SmartReference)ref.getCurrentChoice();
    				if (sm!=null) {
    					return (DadNode)sm.getObject();
    				}
    			}
    		}
    		else {
	        	op.getServiceOperationTargetChoice().getServiceOperationMappingTarget().getMappingReference();
	        	MappingDefinitionReference ref = op.getServiceOperationTargetChoice().getServiceOperationMappingTarget().getMappingReference();
		    	if (ref!=null) {
		    		MappingDefinition md = (MappingDefinition) ref.getObject();
		        	if (md!=null) {
		        		InputOutputDefinition iod = md.getInputDefinition(p_index);
		        		if (iod != null) {
		        			return iod.getDadReferee();
		        		}
		        	}
		    	}
    		}
    	}
    	return null;
    }

}
