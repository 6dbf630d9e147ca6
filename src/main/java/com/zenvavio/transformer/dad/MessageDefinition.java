package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RootObject;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.UserSelectableConfigObject;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentReference;
import com.zenvavio.transformer.dad.stubs.ComponentDefinitionStub;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.w3c.xmlschema.components.ElementDeclarationCompImpl;
import com.zenvavio.transformer.w3c.xmlschema.components.SchemaComponentsDadNode;
import com.zenvavio.validation.ValidatedValue;
import com.zenvavio.w3c.xmlschema.AttributeDeclarationComponent;
import com.zenvavio.w3c.xmlschema.AttributeUseComponent;
import com.zenvavio.w3c.xmlschema.ComponentBlockValues;
import com.zenvavio.w3c.xmlschema.ElementDeclarationComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**  Instances of this class represent a MessageDefinition element in the external representation.
 */
public class MessageDefinition
	extends ConfigObject
	implements
		MDGRelated,
		HasDescription,
		SchemaComponentsDadNode,
		HasExampleData,
		AdHocReferencesManager,
		UserSelectableConfigObject
{
    //------- DEFINED MODEL VALUES -----------------------------------------
    // @Constraint ( {"simpletypes.tmd"} )
    private Description d_Description;
    
    // @Constraint ( {"se/MessageContent"} )
    private MessageContent d_MessageContent;
    
    // @Constraint ( {"simpletypes.tmd"} )
    private Name d_name;
    
    // @Constraint ( {"xs/string"} )
    private String d_messageID;
    
    // @Constraint ( {"xs/string"} )
    private String d_messageKey;
    
    // @Constraint ( {"sr/MessageDefinitionGroupReference"} )
    private MessageDefinitionGroupReference d_group;
    
    // @Constraint ( {"xs/QName"} )
    private String d_rootElementName;
    
    // @Constraint ( {"xs/NCName"} )
    private String d_id;
    

    //------- MODEL VALUE ACCESSOR METHODS --------------------------------
    /**
     * The getter method for <b>Description</b>
     * @return The Description valued held by this class instance.
     */
    public Description getDescription () { return d_Description; }
    
    /**
     * The setter method for <b>Description</b>
     * @param aValue The value to set Description to.	 
     */
    public void setDescription ( Description aValue, ConfigUpdater originator ) {
    	Description existing = getDescription();
        d_Description = aValue;
        fireChangedNotification( "Description", -1, existing, aValue, originator );
    }
    
    /**
     * The getter method for <b>MessageContent</b>
     * @return The MessageContent valued held by this class instance.
     */
    public MessageContent getMessageContent () { return d_MessageContent; }
    
    /**
     * The setter method for <b>MessageContent</b>
     * @param aValue The value to set MessageContent to.	 
     */
    public void setMessageContent ( MessageContent aValue, ConfigUpdater originator) {
    	MessageContent existing = getMessageContent();
    	// The outgoing MessageContent is finished before being replaced. Passing the same instance
    	// again would finish it and then re-attach it.
    	if( existing != null ) {
			existing.finished();
    	}
        d_MessageContent = aValue;
    	if( aValue != null ) {
	        // Ownership passes to this object under the field name used by the descriptors.
	        // Setting null only detaches the old value.
	        aValue.setContainingObject( this, "MessageContent" );
	        setChildState( aValue );
    	}
        fireChangedNotification( "MessageContent", -1, existing, aValue, originator );
    }
    
    /**
     * The getter method for <b>name</b>
     * @return The name valued held by this class instance.
     */
    public Name getName () { return d_name; }
    
    /**
     * The setter method for <b>name</b>
     * @param aValue The value to set name to.	 
     */
    public void setName ( Name aValue, ConfigUpdater originator ) {
    	Name existing = getName();
        d_name = aValue;
        fireChangedNotification( "name", -1, existing, aValue, originator);
    }
    
    /**
     * The getter method for <b>messageID</b>
     * @return The messageID valued held by this class instance.
     */
    public String getMessageID () { return d_messageID; }
    
    /**
     * The setter method for <b>messageID</b>
     * @param aValue The value to set messageID to.	 
     */
    public void setMessageID ( String aValue, ConfigUpdater originator)  {
    	String existing = getMessageID();
        d_messageID = aValue;
        fireChangedNotification( "messageID", -1, existing, aValue, originator );
    }
    
    /**
     * The getter method for <b>messageKey</b>
     * @return The messageKey valued held by this class instance.
     */
    public String getMessageKey () { return d_messageKey; }
    
    /**
     * The setter method for <b>messageKey</b>
     * @param aValue The value to set messageKey to.	 
     */
    public void setMessageKey ( String aValue, ConfigUpdater originator) {
    	String existing = getMessageKey();
        d_messageKey = aValue;
        fireChangedNotification( "messageKey", -1, existing, aValue, originator);
    }
    
    /**
     * The getter method for <b>group</b>
     * @return The group valued held by this class instance.
     */
    public MessageDefinitionGroupReference getGroupReference () { return d_group; }
    
    /**
     * The setter method for <b>group</b>
     * @param aValue The value to set group to.	 
     */
    public void setGroupReference ( MessageDefinitionGroupReference aValue,  ConfigUpdater originator) {
    	// A reference must already be created with this object as its container, as the String
    	// overload does.
    	assert aValue == null || ( aValue.getContainingObject() == this );
    	MessageDefinitionGroupReference existing = getGroupReference();
    	// The old reference is finished before being dropped, so it must not be reused elsewhere.
    	if( existing != null ) {
			existing.finished();
    	}
        d_group = aValue;
        // Called even for null, so that clearing the group also updates the reference state.
        setReferenceState( aValue );
        fireChangedNotification( "group", -1, existing, aValue, originator);
    }
	public void setGroupReference( String aName, ConfigUpdater originator) {
		MessageDefinitionGroupReference ref = null;
		// A null name clears the group reference rather than creating an empty one.
		if( aName != null ) {
			ref = new MessageDefinitionGroupReference( this, aName );
		}
		setGroupReference( ref, originator );
	}
    
    /**
     * The getter method for <b>rootElementName</b>
     * @return The rootElementName valued held by this class instance.
     */
    public String getRootElementName () { return d_rootElementName; }
    
    /**
     * The setter method for <b>rootElementName</b>
     * @param aValue The value to set rootElementName to.	 
     */
    public void setRootElementName ( String aValue, ConfigUpdater originator ) {
    	String existing = getRootElementName();
        d_rootElementName = aValue;
        fireChangedNotification( "rootElementName", -1, existing, aValue, originator );
    }
    
    /**
     * The getter method for <b>id</b>
     * @return The id valued held by this class instance.
     */
    public String getId () { return d_id; }
    
    /**
     * The setter method for <b>id</b>
     * @param aValue The value to set id to.	 
     */
    public void setId ( String aValue, ConfigUpdater originator )  {
    	String existing = getId();
        d_id = aValue;
        fireChangedNotification( "id", -1, existing, aValue, originator );
    }
    

    //------- INITIALIZATION -----------------------------------------
    /**
     * This method is called to initialize all fields to default values (typically null).
	 * It sets all values to null.
     */
     public void init(){
        d_Description = null;
        d_MessageContent = null;
        d_name = null;
        d_messageID = null;
        d_messageKey = null;
        d_group = null;
        d_rootElementName = null;
        d_id = null;
    }

    // Descriptor holder class.
    private static class MessageDefinitionDescriptorsHolder {
    	/**
    	 * The holder idiom builds the descriptors lazily, on the first access from getDescriptors
    	 * or endConstructionImpl, and the JVM makes this initialisation thread-safe.
    	 */
    	private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
    			MessageDefinition.class,
    			null,
    			makeMessageDefinitionDescriptors(),
    			null
    	);
    }

    /** Creates list of XMLFieldDescriptor objects (one for each model value) of which this class consists.
		@return List of XMLFieldDescriptor objects.
     */
    private static Collection<XMLFieldDescriptor> makeMessageDefinitionDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        // The order of these descriptors defines the field order. MessageContent, name and group
        // are declared with a minimum of 1, and the other fields with 0.
        l.add( new XMLFieldDescriptor( "Description", "tmd:Description", XMLFieldDescriptor.ELEMENT_REP, 0, 1 ) );
        l.add( new XMLFieldDescriptor( "MessageContent", "tmd:MessageContent", XMLFieldDescriptor.ELEMENT_REP, 1, 1 ) );
        l.add( new XMLFieldDescriptor( "name", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1 ) );
        l.add( new XMLFieldDescriptor( "messageID", "xs:string", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1 ) );
        l.add( new XMLFieldDescriptor( "messageKey", "xs:string", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1 ) );
        l.add( new XMLFieldDescriptor( "group", "tmd:MessageDefinitionGroupReference", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1 ) );
        l.add( new XMLFieldDescriptor( "rootElementName", "xs:QName", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1 ) );
        l.add( new XMLFieldDescriptor( "id", "xs:NCName", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1 ) );
        return l;
    } // makeMessageDefinitionDescriptors().
	
    /** Static method to access descriptor list.
     */
    protected static OrderedXMLFieldDescriptors getMessageDefinitionDescriptors() {
    	return MessageDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }
	protected OrderedXMLFieldDescriptors getDescriptors() {
	    return getMessageDefinitionDescriptors();
	}

    /** End construction.
     */
    protected void endConstructionImpl( ConfigDecodableDecoder decoder, ConfigDecodable parent ) throws ConfigFileStructureException {
        super.endConstructionImpl( decoder, parent );
        ConfigObject.endConstruction(
        		MessageDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
        		MessageDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
        		false,
        		this
        );
    }
    
    
	//------- ACCESS TO NESTED OBJECTS ------------------------------------------------------------------------
    // Only contained or non-null objects are returned.
    
    // See base class definition.
    protected ConfigObject[] getFieldValuesOfTypeNested() {
        // The LazyList holds nothing, a single item or a list, depending on its size. The
        // instanceof test returns an already typed array unchanged, and anything else is copied
        // into a new typed array.
        Object list = super.getFieldValuesOfTypeNested();
        if( d_MessageContent != null ) { list = LazyList.add( list, d_MessageContent ); }
        int size = LazyList.size( list );
        if( size == 0 ) { 
            return EMPTY_NESTEDOBJ_ARRAY;
        } else if( list instanceof ConfigObject[] ) {
            return (ConfigObject[])list;
    	} else {			
			ConfigObject[] a = new ConfigObject[size];
			for( int i = 0; i < size; i++ ) { a[i] = (ConfigObject)LazyList.get( list, i ); }
			return a;
    	}
    }
    
    protected SmartReference[] getFieldValuesOfTypeSmartReference() {
        Object list = super.getFieldValuesOfTypeSmartReference();
        if( d_group != null ) { list = LazyList.add( list, d_group ); }
        int size = LazyList.size( list );
        if( size == 0 ) { 
            return EMPTY_SMARTREF_ARRAY;
        } else if( list instanceof SmartReference[] ) {
            return (SmartReference[])list;
    	} else {			
			SmartReference[] a = new SmartReference[size];
			for( int i = 0; i < size; i++ ) { a[i] = (SmartReference)LazyList.get( list, i ); }
			return a;
    	}
    }
    
    /**
     * Only Description and name are reported as simple values. The String fields are not included.
     */
    protected ValidatedValue[] getFieldValuesOfTypeSimple() {
        Object list = super.getFieldValuesOfTypeSimple();
        if( d_Description != null ) { list = LazyList.add( list, d_Description ); }
        if( d_name != null ) { list = LazyList.add( list, d_name ); }
        int size = LazyList.size( list );
        if( size == 0 ) { 
            return EMPTY_SIMPLE_ARRAY;
        } else if( list instanceof ValidatedValue[] ) {
            return (ValidatedValue[])list;
    	} else {			
			ValidatedValue[] a = new ValidatedValue[size];
			for( int i = 0; i < size; i++ ) { a[i] = (ValidatedValue)LazyList.get( list, i ); }
			return a;
    	}
    }

	//------- EXTERNALLY VISIBLE METHODS ----------------------------------------------------------------------
	
    /** Returns candidate for root element name of this message definition  -
     * explicitly overridden value, name implied by message content, or use Message element name.
     */
    public String getEffectiveRootElementName() {
    	// Resolution order: an explicit rootElementName wins, then the root element name of a
    	// referenced named component, then the Message's own name. A local component or
    	// type-wrapper variant never supplies a name here.
    	String explicitName = getRootElementName();
    	if( explicitName != null ) {
    		return explicitName;
    	}
    	// Assumes MessageContent is non-null. d_componentDefinition is only set after design-time
    	// build, so before that, or after unbuildDesignTime, this step is skipped and the name is
    	// used.
    	if( d_MessageContent.getNamedComponentReference() != null && d_componentDefinition instanceof NamedComponent ) {
    		explicitName = ((NamedComponent)d_componentDefinition).getRootElementName();
    		if( explicitName != null ) {
    			return explicitName;
    		}
    	}
    	// Fails with a NullPointerException if neither of the earlier sources gave a name and name
    	// is unset.
    	return getName().toString();
    }
 
	//------- Warnings and Usability as working object ---------------------------------------------------------

    public boolean isThisOrSpecificChildInError() {
    	if( isInError() ) {
    		return true;
    	}
    	if( getLocalComponent() != null && getLocalComponent().isThisOrSpecificChildInError() ) {
    		return true;
    	}
    	return false;
    }
	public void reportNonPrimitiveProblems( ErrorReportRecursion recursion ) {
		if( d_nonPrimitiveError != null ) {
			recursion.appendErrorMessage( d_nonPrimitiveError );
		}
		super.reportNonPrimitiveProblems( recursion );
	}

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                                      //
    //                                                  Model Building                                                      //
    //                                                                                                                      //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

   
	private ComponentDefinition d_componentDefinition;  // Used only during DesignTime composition - may be inaccurate at RunTime.
    private AdHocReferencesList d_adHocReferences;
    private String d_nonPrimitiveError; // May be set at Design Time.

    /**
     * Clears everything buildDesignTime1PostChildren sets. After this, getLocalComponent-based
     * queries still work, but the resolve*Name methods and the DOM delegations will throw.
     */
    protected void unbuildDesignTime() {
    	d_componentDefinition = null;
    	if( d_adHocReferences != null ) {
    		d_adHocReferences.finished();
    	}
    	d_adHocReferences = null;
    	d_nonPrimitiveError = null;
    }

	protected void buildDesignTime1PostChildren() {
		// Starts from the stub so d_componentDefinition is never null after this build, even when
		// a referenced component or type cannot be resolved. The null checks in the delegating
		// getters therefore only matter before the build or after unbuildDesignTime.
		d_componentDefinition = ComponentDefinitionStub.getInstance();
		// The MessageContent choice is tried in a fixed order: local component, then named
		// component reference, then type-wrapper Message. Reordering these changes which branch
		// wins if more than one is set.
		if( d_MessageContent.getLocalComponent() != null ) {
			d_componentDefinition = d_MessageContent.getLocalComponent();
		}
		else if( d_MessageContent.getNamedComponentReference() != null ) {
			NamedComponent namedComp = (NamedComponent)d_MessageContent.getNamedComponentReference().getObject();
			if( namedComp != null ) {
				// References inside the named component are instantiated before it is used as this
				// message's definition. Later calls such as getNamespaceURI and the DOM
				// delegations read through it.
				namedComp.instantiateAllReferences();
				d_componentDefinition = namedComp;
			}
		}
		else if( d_MessageContent.getTypeWrapperMessage() == null ) {
			// Should never get here.
			throw new IllegalStateException(
				"Empty choice in MessageContent"
			);
		}
		else /* variant Message */ {
			TypeWrapperMessage twm = d_MessageContent.getTypeWrapperMessage();
			// An unresolved type reference leaves the stub in place, and the usable/unusable state
			// of the reference is left untouched.
			NamedComponentType nct = (NamedComponentType)twm.getTypeReference().getObject();
			if( nct != null ) {
				nct.instantiateAllReferences();
				d_componentDefinition = nct;
				
				// An abstract type cannot be the root of a message.
				if( nct.getAbstract() ) {
					// Marks only the type reference as unusable. The component definition is still
					// set to the abstract type, so the delegating getters keep working.
					twm.getTypeReference().setUnusable(
						"Abstract type cannot be used as root element of a Message"
					);
				}
				else {
					twm.getTypeReference().setUsable();
				}
			}
		}
		
		// A fresh AdHocReferencesList is created on every design-time build. unbuildDesignTime
		// calls finished() on the previous one, so unbuild must run before a rebuild.
		d_adHocReferences = new AdHocReferencesList();
		d_adHocReferences.setContainingObject( this, "AdHocOverrides" );
		setChildState( d_adHocReferences );
		
		// Both the error flag and the message are reset before the group checks. That way, an
		// error from a previous build does not survive when the group no longer triggers it.
		setHasNonPrimitiveContentError( false );
		d_nonPrimitiveError = null;
		// getDefiningGroup reads d_group directly when r_group is not set, so d_group must be
		// non-null here.
		MessageDefinitionGroup mdg = getDefiningGroup();  // Should not return null, but just in case.
		if( mdg != null ) {
			if( mdg.dHasInheritedNamespace() ) {
				setHasNonPrimitiveContentError( true );
				d_nonPrimitiveError = 
					"Message Definitions are not allowed if the group namespace is '" +
					mdg.getInheritedNamespace().toString() + "'";
			}
			else if( mdg.dHasNamespaceDefinedByMessage() && getNamespaceURI() == null ) {
				setHasNonPrimitiveContentError( true );
				d_nonPrimitiveError =
					"Message Definitions must have an overridden namespace if the group namespace is '" +
					mdg.getNamespaceDefinedByMessage().toString() + "'"
				;
			}
		}
		// Runs last so the primitive checks see the non-primitive error state set above.
		checkPrimitiveProblems();
	} // buildDesignTime1PostChildren()
	

	protected ConfigObject[] getNestedObjects() {
		ConfigObject[] co = super.getNestedObjects();
		int len = co.length;
    	// The ad-hoc reference list exists only between a design-time build and the matching
    	// unbuild. When present it is appended last, after the base class's nested objects.
    	if( d_adHocReferences != null ) len++;
    	if( len > co.length ) {
			ConfigObject[] rtn = new ConfigObject[len];
			System.arraycopy( co, 0, rtn, 0, co.length );
    		if( d_adHocReferences != null ) rtn[rtn.length-1] = d_adHocReferences;
			return rtn;
		}
		else {    	
			return co;
		}
	}
	
	public ComponentDefinition dgetComponentDefinition() {
		return d_componentDefinition;
	}
	
	/**
	 * Returns representative example data for this object, or null if none available.
	 */
	public String getExampleData() {
		// Never null after a design-time build because of the stub, so the null branch applies
		// only outside that window.
		return dgetComponentDefinition() == null ? null : dgetComponentDefinition().getExampleData();
	} 

	// ---------------------------------------------------------------------------------------------------------------
	
	private MessageDefinitionGroup r_group;

	protected void buildRunTime() {
		// Caches the resolved group for run time. The result is not checked, so r_group may be
		// null if the reference does not resolve, and getDefiningGroup then falls back to
		// resolving d_group again.
		r_group = (MessageDefinitionGroup)d_group.getObject();
	}
	protected void unbuildRunTime() {
		r_group = null;
	}

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                                                      //
    //                                               Other Methods                                                          //
    //                                                                                                                      //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public int getSchemaEquivalentAsInt() {
  	return SchemaEquivalent.ELEMENT;
  }
  public String getXMLName() {
	  return getEffectiveRootElementName();
  }
  public boolean useQualifiedXMLName() {
	  return true;
  }

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  SchemaComponentsDadNode Interface
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public DadNode getParentDadNode() {
		return null;  // Top-level component has no parent.
	}

	public Occurrence getMaxOccurs() {
		// A message definition is reported as occurring 0 to unbounded times and as not emptiable.
		return Occurrence.OCCURS_UNBOUNDED;
	}
	public Occurrence getMinOccurs() {
		return Occurrence.OCCURS_ZERO;
	}
	public boolean isEmptiable() {
		return false;
	}
	
	public String getNameAndTag() {
		return getName().toString();
	}
	public FormatSpecifications dgetFormatSpecifications() {
		if( d_componentDefinition == null ) return null;
		return d_componentDefinition.getFormatSpecifications();
	}
	public NamedComponentType isVariantOf() { 
		if( d_componentDefinition == null ) return null;
		return d_componentDefinition.isVariantOf();
	}
	public Converter dgetConverter() {
		if( d_componentDefinition == null ) return null;
		return d_componentDefinition.dgetConverter();
	}
	public Parser dgetParser() {
		if( d_componentDefinition == null ) return null;
		return d_componentDefinition.dgetParser();
	}
    public String dgetDescriptionString() {
    	return d_Description == null ? null : d_Description.getValue();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  DOM formats
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns DOM structures for the structural elements of the given format,
	 * delegated to the component definition.
	 */
	public Object getDomChildren( String transformerName ) {
		// These DOM methods, unlike the getters above, do not check for null and require the
		// design-time build to have run.
		return d_componentDefinition.getDomChildren( transformerName );
	}
	public Object getDomChildren( String namespaceURI, String localName, String parentsNamespaceURI ) {
		return d_componentDefinition.getDomChildren( namespaceURI, localName, parentsNamespaceURI );
	}
	public Object getDomAttribute( String transformerName ) {
		return d_componentDefinition.getDomAttribute( transformerName );
	}
	public Object getDomAttribute( String namespaceURI, String localName, String parentsNamespaceURI ) {
		return d_componentDefinition.getDomAttribute( namespaceURI, localName, parentsNamespaceURI );
	}
	public Object getDomInvisible( String transformerName ) {
		return d_componentDefinition.getDomInvisible( transformerName );
	}
	
	//
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Business object type accessors, delegated to the component definition.
	 */
	public BusinessObjectType dgetBOT() {
		return d_componentDefinition == null ? null : d_componentDefinition.dgetBOT();
	}
	public String dgetDefinedBOTName() {
		return d_componentDefinition == null ? null : d_componentDefinition.dgetDefinedBOTName();
	}
	public String dgetEffectiveBOTName() {
		return d_componentDefinition == null ? null : d_componentDefinition.dgetEffectiveBOTName();
	}
	
 	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  DOM structures
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isNillable() {
    	ComponentDefinition cdef = dgetComponentDefinition();
    	// Without a component definition the message counts as nillable.
    	return cdef == null ? true : cdef.isNillable();
	}
	public ComplexContentInterface dgetComplexContent( short usage ) {
    	ComponentDefinition cdef = dgetComponentDefinition();
    	return cdef == null ? null : cdef.dgetComplexContent( usage );
	}
	public TypeSpecification getEffectiveTypeSpecification() {
		return d_componentDefinition == null ? null : d_componentDefinition.getEffectiveTypeSpecification();
	}
	public TypeSpecification getDefinedTypeSpecification() {
		return d_componentDefinition == null ? null : d_componentDefinition.getDefinedTypeSpecification();
	}
	public NamedComponent dgetDefiningNamedComponent() {
		return d_componentDefinition == null ? null : d_componentDefinition.dgetDefiningNamedComponent();
	} 
	public NamedComponentType dgetDefiningNamedComponentType() {
		return d_componentDefinition == null ? null : d_componentDefinition.dgetDefiningNamedComponentType();
	}
	
	public DefaultValue getDefaultValue() {
		return null;
	} 
	public MessageDefinitionGroup getDefiningGroup() {
		// Prefers the run-time cache and otherwise resolves the group reference on every call.
		// Throws if d_group is null.
		return r_group != null ? r_group : (MessageDefinitionGroup)d_group.getObject();
	}
	public String getNamespaceURI() {
		// Namespace resolution order: a non-empty namespace on a named component definition, then
		// the defining named component type, then the group's target namespace. An empty string
		// from the named component is treated as absent.
		if( d_componentDefinition instanceof NamedComponent ) {
	    	NamedComponent nc = (NamedComponent)d_componentDefinition;
	    	String uri = nc.getNamespaceURI();
	    	if( uri != null && uri.length() > 0 ) return uri;
		}
    	NamedComponentType nct = dgetDefiningNamedComponentType();
    	if( nct != null ) return nct.getNamespaceURI();
    	// Throws a NullPointerException if the group reference does not resolve.
    	return getDefiningGroup().getTargetNamespace();
	}
	
	public ConfigObject getDefiningConfigObject() { 
		return this;
	}
	
	/** Retrieve local component, if present.
	 */
	public ComponentDefinition getLocalComponent() {
		// Throws a NullPointerException if MessageContent is unset. The same holds for the other
		// methods that delegate to MessageContent.
		return d_MessageContent.getLocalComponent();
	}
	
	/** Retrieve adHocReferences.
	 */
	AdHocReferencesList dgetAdhocReferencesList() {
		return d_adHocReferences;
	}
		
	/** Get named component identified by the given name, if overridden, or null if not overridden.
     */
    public NamedComponent resolveComponentName( String componentName ) throws ReferenceResolutionException {
		// Requires the design-time build, since d_adHocReferences is null otherwise. A null result
		// means the name is not overridden.
		return d_adHocReferences.resolveComponentName( componentName );
	}
    /** Get named componentType identified by the given name, if overridden, or null if not overridden.
     */
    public NamedComponentType resolveComponentTypeName( String typeName ) throws ReferenceResolutionException {
		return d_adHocReferences.resolveComponentTypeName( typeName );
	}
    /** Get named messageDefinition identified by the given name, if overridden, or null if not overridden.
     */
  	public MessageDefinition resolveMessageDefinitionName( String messageName ) throws ReferenceResolutionException {
		return d_adHocReferences.resolveMessageDefinitionName( messageName );
	}

	/**
	 * Retrieve named component reference, if present.
	 * (Delegates to the containing MessageContent instance.)
	 */
	public NamedComponentReference getNamedComponentReference() {
		return d_MessageContent.getNamedComponentReference();
	}
	
	/**
	 * Set local componentDefinition value of the associated MessageContent item.
	 */
	public void setLocalComponent( ComponentDefinition cd, ConfigUpdater originator ) {
		d_MessageContent.setLocalComponent( cd, originator );
	}
	/**
	 * Set reference value of the associated MessageContent item.
	 */
	public void setNamedComponentReference( NamedComponentReference ncr, ConfigUpdater originator ) {
		d_MessageContent.setNamedComponentReference( ncr, originator );
	}
	/**
	 * Set reference value of the associated MessageContent item.
	 */
	public void setNamedComponentReference( String ncr, ConfigUpdater originator ) {
		d_MessageContent.setNamedComponentReference( ncr, originator );
	}

	/**
	 * Retrieve a RunTime Message Definition by Group name and Message name.
	 */
	public static MessageDefinition getMessageDefinitionRunTime(
			Project project,
			String groupName,
			String messageName
	) throws ConfigFileStructureException, ConfigFileContentException {
			ConfigObject md = project.getRunTimeObject(
					GroupName.MESSAGE_DEFINITION_GROUPS.toString(),
					groupName,
					GroupName.MESSAGE_DEFINITIONS.toString(),
					messageName
			);
			// The cast assumes the project stores a MessageDefinition under the
			// message-definitions group. Any other type raises a ClassCastException.
			return (MessageDefinition)md;
	}

	/**
	 * Used by components which define an AttributeDeclaration to
	 * make this object fit PSVI requirements.
	 */
	public AttributeDeclarationComponent getAttributeDeclarationComponent() {
		return null;  // MessageDefinition is never an attribute.
	}

	/**
	 * Used by components which define an ElementDeclaration to
	 * make this object fit PSVI requirements.
	 */
	public ElementDeclarationComponent getElementDeclarationComponent() {
		if( d_componentDefinition instanceof NamedComponent ) {
			// A named component definition lends its element-declaration details. Otherwise this
			// message itself acts as the node.
			return new MsgElementDeclarationCompImpl( (NamedComponent)d_componentDefinition );
		} else{
			return new MsgElementDeclarationCompImpl( this );
		}
	}
	/**
	 * Used by components which will be included in a ComplexType or a ModelGroup to
	 * make this object fit PSVI requirements.
	 */
	public AttributeUseComponent getAttributeUseComponent(
			boolean returnIfProhibited ) {
		return null;  // MessageDefinition is never an attribute.
	}

	/** 
	 * Retrieves the attribute nodes from the DOM structures of the component definition.
	 */
	public Object getAttributeNodes() {
		return d_componentDefinition.getDomStructures().getAttributeNodes();
	}

	/**
	 * Retrieve the attributes that have defaults or are fixed, together with their values.
	 */
	public Object getDefaultableDomAttributes() {
		return d_componentDefinition.getDomStructures().getDefaultableAttributes();
	}
	
	public boolean hasAttributeWildcard() {
		return d_componentDefinition.getDomStructures().hasAttributeWildcard();
	}
	public boolean hasText() {
		return d_componentDefinition.getDomStructures().hasText();
	}
	public boolean hasChildElements() {
		return d_componentDefinition.getDomStructures().hasChildElements();
	}

	public String getCanonicalConfigFileName() {
		return ConfigFileNamerUtils.getConfigFileNameForGroupRelated( this, GroupName.MESSAGE_DEFINITIONS );
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Implements a dummy ElementDeclarationCompImpl for a Message Definition.
	 */

	class MsgElementDeclarationCompImpl extends ElementDeclarationCompImpl {
		MsgElementDeclarationCompImpl( SchemaComponentsDadNode dadNode ) {
			super( dadNode );
		}
		public RootObject getRootObject() { return MessageDefinition.this; }
		public String getName() { return MessageDefinition.this.getXMLName(); }
		public ComponentBlockValues getSubstitutionGroupExclusions() {
			// Substitution exclusions and abstractness come from the named component's own
			// declaration when it has one, and fall back to the default otherwise.
			if( _dadNode instanceof NamedComponent ) {
				ElementDeclarationComponent edc = _dadNode.getElementDeclarationComponent();
				if( edc != null ) return edc.getSubstitutionGroupExclusions();
			}
			return super.getSubstitutionGroupExclusions();
		}
	    public boolean isAbstract() {
			if( _dadNode instanceof NamedComponent ) {
				ElementDeclarationComponent edc = _dadNode.getElementDeclarationComponent();
				if( edc != null ) return edc.isAbstract();
			}
			return super.isAbstract();
	    }

	}
	
}
