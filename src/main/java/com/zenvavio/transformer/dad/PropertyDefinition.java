/*
 * Holds one property definition: a name, a type, an optional description, five boolean flags and
 * an ordered list of meta properties, with each setter firing a change, insert, delete or
 * resequence notification that carries the old and new values. The XML descriptor table drives
 * decoding of these fields. makePropertySet, run from applyDefaults or
 * buildDesignTime1PostChildren, resolves the editor for the type, collects implicit, editor and
 * container meta definitions, pairs each with a cloned default and an actual meta property, and
 * validates them. Until it has run, dgetPropertySet returns the empty set and
 * reportNonPrimitiveProblems reports nothing; afterwards MyPropertySet reads the lists it built.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditorManager;
import com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.SmartReferencePropertyEditor;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.util.Factory;
import com.zenvavio.util.OrderedMap;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

/**
 * This class represents a PropertyDefinition, as used when describing
 * components in terms of the TBeans technology.
 *
 * A Property
 * definition gives the definition of a property of a PropertySet, which is
 * a set of name/value pairs that define the properties of a particular
 * instance of bean.
 *
 * Each PropertyDefinition has a name (a String) and a type. Examples of
 * types are "string", "number" and "boolean".
 *
 * Any PropertyDefinition that does not have the "optional" attribute
 * set true is MANDATORY: when no value and no default is supplied for it,
 * that is reported as a problem.
 *
 * We allow "meta" properties in the property definitions, that is properties
 * that modify the definition itself. The implicit ones are Label, DefaultValue,
 * InitialSpecifiedValue and FixedValue; further meta property definitions come
 * from the editor of the type and from the containing PropertyDefinitionSet.
 *
 * A FixedValue is only allowed when the "fixed" attribute is true, and a
 * definition cannot have both a DefaultValue and be fixed.
 */

public class PropertyDefinition extends ConfigObject implements HasDescription
{
	/********************************************************************************************************
	 * PropertyDefinition has the attribute Description, which is a Description object
	 ********************************************************************************************************/
	private Description _description;

	public Description getDescription() 
	{
		return _description;
	}

	/**
	 * Reads the old value before overwriting it so the notification carries both; -1 marks a
	 * single-valued attribute rather than a list slot.
	 */
	public void setDescription(Description aValue, ConfigUpdater originator) 
	{
		Description existing = getDescription();  
		_description = aValue;
		fireChangedNotification("Description", -1, existing, aValue, originator);
	}

	/*******************************************************************************************************
	 * PropertyDefinition has the vector attribute MetaProperty, which is a List of Property objects
	 *******************************************************************************************************/
	private List<Property> _metaProperty;

	/**
	 * Index-based access to the meta property list; an index outside 0 to count-1 throws from the
	 * list.
	 */
	public Property getMetaProperty(int index) 
	{
		return _metaProperty.get(index);
	}

	public int getMetaPropertyCount() 
	{
		return _metaProperty.size();
	}

	public int indexOfMetaProperty(Property aValue){
		return _metaProperty.indexOf(aValue);
	}

	/**
	 * Appends, then reparents the property under the MetaProperty field and sets its child state
	 * before notifying, so listeners see a fully attached child at position count-1. A null value
	 * is refused before the list is touched.
	 */
	public void addMetaProperty(Property aValue, ConfigUpdater originator) 
	{
		if (aValue == null) throw new IllegalArgumentException("Cannot add a null value to a list");

		_metaProperty.add(aValue);
		aValue.setContainingObject(this, "MetaProperty");
		setChildState(aValue);

		fireInsertedNotification("MetaProperty", getMetaPropertyCount()-1, aValue, originator);
	}
	
	/**
	 * Same as the appending form, but inserts at index and shifts later entries up; index may
	 * equal the count to append, and anything beyond it throws from the list before the property
	 * is reparented.
	 */
	public void addMetaProperty(int index, Property aValue, ConfigUpdater originator) 
    {
        if (aValue == null)
            throw new IllegalArgumentException("Cannot add a null value to a list");
        
        _metaProperty.add(index, aValue);
        aValue.setContainingObject(this, "MetaProperty");
        setChildState(aValue);
        
        fireInsertedNotification("MetaProperty", index, aValue, originator);
    }

	/**
	 * Calls finished on the outgoing property before removing it, and fires the delete
	 * notification only when the stored entry was non-null; an out-of-range index throws from
	 * getMetaProperty.
	 */
	public void removeMetaProperty(int index, ConfigUpdater originator) 
	{
		Property existing = getMetaProperty(index);
        if(existing!= null){
        existing.finished();
        }
		_metaProperty.remove(index);
		
        if(existing!=null){
		fireDeletedNotification("MetaProperty", index, existing, originator);
        }
	}

	/**
	 * Looks the target up by list equality, so the first equal entry is removed; a target that is
	 * not in the list throws IllegalArgumentException.
	 */
	public void removeMetaProperty(Property target, ConfigUpdater originator) 
	{
		int index = _metaProperty.indexOf(target);
		if (index == -1) throw new IllegalArgumentException("target object not present");
		removeMetaProperty(index, originator);
	}

	/**
	 * Replaces in place: the old entry is finished and the new one reparented, and a single change
	 * notification carries both.
	 */
	public void setMetaProperty(int index, Property aValue, ConfigUpdater originator) 
	{
		if (aValue == null) throw new IllegalArgumentException("Cannot set a null value in a list");

		Property existing = getMetaProperty(index);
        if (existing != null)
            existing.finished();
		_metaProperty.set(index, aValue);
		aValue.setContainingObject(this, "MetaProperty");
		setChildState(aValue);

		fireChangedNotification("MetaProperty", index, existing, aValue, originator);
	}

	/**
	 * Only the first entry equal to oldValue is replaced; a null newValue or an absent oldValue
	 * throws before anything changes.
	 */
	public void replaceMetaProperty(Property oldValue, Property newValue, ConfigUpdater originator) 
	{
		if (newValue == null) throw new IllegalArgumentException("Cannot replace a value in a list with null");
		int index = _metaProperty.indexOf(oldValue);
		if (index == -1) throw new IllegalArgumentException("target object not present");
		setMetaProperty(index, newValue, originator);
	}

	/**
	 * newIndex is a position in the list after the removal. Example: with [A, B, C], resequence(0,
	 * 2) removes A to give [B, C], then inserts at 2 to give [B, C, A]. The moved property keeps
	 * its containing object, so it is not reparented, and the notification passes the same object
	 * as both old and new value.
	 */
	public void resequenceMetaProperty(int oldIndex, int newIndex, ConfigUpdater originator)
	{
		Property oldValue = _metaProperty.remove(oldIndex);
		_metaProperty.add(newIndex, oldValue);
		fireResequencedNotification("MetaProperty", oldIndex, oldValue, newIndex, oldValue, originator);
	}

	/********************************************************************************************************
	 * PropertyDefinition has the attribute name, which is a Name object
	 ********************************************************************************************************/
	private Name _name;

	public Name getName() 
	{
		return _name;
	}

	/**
	 * The notification uses the lower-case field name "name", the same as its entry in the
	 * descriptor table, where it is a mandatory attribute.
	 */
	public void setName(Name aValue, ConfigUpdater originator){
		Name existing = getName();
		_name = aValue;
		fireChangedNotification("name", -1, existing, aValue, originator);
	}

	/********************************************************************************************************
	 * PropertyDefinition has the attribute type, which is a Name object
	 ********************************************************************************************************/
	private Name _type;

	public Name getType() 
	{
		return _type;
	}

	public void setType(Name aValue, ConfigUpdater originator){
		Name existing = getType();
		_type = aValue;
		fireChangedNotification("type", -1, existing, aValue, originator);
	}

	/********************************************************************************************************
	 * PropertyDefinition has the attribute fixed, which is a boolean (primitive)
	 ********************************************************************************************************/
	private boolean _fixed;

	public boolean getFixed() 
	{
		return _fixed;
	}

	/**
	 * The flag is boxed so that the notification can carry the old and new values as objects.
	 */
	public void setFixed(boolean aValue, ConfigUpdater originator) 
	{
		boolean existing = getFixed();
		_fixed = aValue;
		fireChangedNotification("fixed", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
	}

	/********************************************************************************************************
	 * PropertyDefinition has the attribute optional, which is a boolean (primitive)
	 ********************************************************************************************************/
	private boolean _optional;

	public boolean getOptional() 
	{
		return _optional;
	}

	public void setOptional(boolean aValue, ConfigUpdater originator) 
	{
		boolean existing = getOptional();
		_optional = aValue;
		fireChangedNotification("optional", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
	}

	/********************************************************************************************************
	 * PropertyDefinition has the attribute hideInGui, which is a boolean (primitive)
	 ********************************************************************************************************/
	private boolean _hideInGui;

	public boolean getHideInGui() 
	{
		return _hideInGui;
	}

	public void setHideInGui(boolean aValue, ConfigUpdater originator) 
	{
		boolean existing = getHideInGui();
		_hideInGui = aValue;
		fireChangedNotification("hideInGui", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
	}

	/********************************************************************************************************
	 * PropertyDefinition has the attribute showEvenWhenFixed, which is a boolean (primitive)
	 ********************************************************************************************************/
	private boolean _showEvenWhenFixed;

	public boolean getShowEvenWhenFixed() 
	{
		return _showEvenWhenFixed;
	}

	public void setShowEvenWhenFixed(boolean aValue, ConfigUpdater originator) 
	{
		boolean existing = getShowEvenWhenFixed();
		_showEvenWhenFixed = aValue;
		fireChangedNotification("showEvenWhenFixed", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
	}

	/********************************************************************************************************
	 * PropertyDefinition has the attribute notApplicable, which is a boolean (primitive)
	 ********************************************************************************************************/
	private boolean _notApplicable;

	public boolean getNotApplicable() 
	{
		return _notApplicable;
	}

	public void setNotApplicable(boolean aValue, ConfigUpdater originator) 
	{
		boolean existing = getNotApplicable();
		_notApplicable = aValue;
		fireChangedNotification("notApplicable", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
	}

	/**
	 * Resets every field to its starting value. This is where the meta property list is created,
	 * so the list accessors and makePropertySet need init to have run first. name and type start
	 * null even though the descriptors require both.
	 */
	public void init() 
	{
		this._description = null;          // no default defined for Description

		this._metaProperty = new ArrayList<Property>();

		this._name = null;          // no default defined for Name

		this._type = null;          // no default defined for Name

		this._fixed = false;          // no default defined for boolean

		this._optional = false;          // no default defined for boolean

		this._hideInGui = false;          // no default defined for boolean

		this._showEvenWhenFixed = false;          // no default defined for boolean

		this._notApplicable = false;          // no default defined for boolean

	}

	/******************************************************************************************************************************************/
	//	End Primitive Content Stuff
	/******************************************************************************************************************************************/

	/******************************************************************************************************************************************/
	//	Construction and Marshalling Stuff
	/******************************************************************************************************************************************/

	protected  void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException 
	{
		// The superclass finishes its own fields first; the local descriptors, starting at their
		// offset, then finish this class's fields.
		super.endConstructionImpl(decoder, parent);
		endConstruction(PropertyDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), PropertyDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
	}
	/**
	 * Holder class: the JVM builds the descriptor container on first use of this holder, not when
	 * PropertyDefinition itself loads.
	 */
	private static class PropertyDefinitionDescriptorsHolder
	{
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(PropertyDefinition.class, null, makePropertyDefinitionDescriptors(), null);
	}

	/**
	 * Each descriptor gives the field name, the XML type, element or attribute representation, and
	 * the minimum and maximum occurrences, with -1 meaning unbounded. So Description may appear at
	 * most once, MetaProperty any number of times, name and type exactly once, and each boolean at
	 * most once.
	 */
	private static Collection<XMLFieldDescriptor> makePropertyDefinitionDescriptors() 
	{
		List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();

		descriptors.add(new XMLFieldDescriptor("Description","tmd:Description",XMLFieldDescriptor.ELEMENT_REP,0,1));
		descriptors.add(new XMLFieldDescriptor("MetaProperty","tmd:Property",XMLFieldDescriptor.ELEMENT_REP,0,-1));
		descriptors.add(new XMLFieldDescriptor("name","tmd:Name",XMLFieldDescriptor.ATTRIBUTE_REP,1,1));
		descriptors.add(new XMLFieldDescriptor("type","tmd:Name",XMLFieldDescriptor.ATTRIBUTE_REP,1,1));
		descriptors.add(new XMLFieldDescriptor("fixed","xs:boolean",XMLFieldDescriptor.ATTRIBUTE_REP,0,1));
		descriptors.add(new XMLFieldDescriptor("optional","xs:boolean",XMLFieldDescriptor.ATTRIBUTE_REP,0,1));
		descriptors.add(new XMLFieldDescriptor("hideInGui","xs:boolean",XMLFieldDescriptor.ATTRIBUTE_REP,0,1));
		descriptors.add(new XMLFieldDescriptor("showEvenWhenFixed","xs:boolean",XMLFieldDescriptor.ATTRIBUTE_REP,0,1));
		descriptors.add(new XMLFieldDescriptor("notApplicable","xs:boolean",XMLFieldDescriptor.ATTRIBUTE_REP,0,1));
		return descriptors;
	}

	protected static OrderedXMLFieldDescriptors getPropertyDefinitionDescriptors() { return PropertyDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors(); }

	/**
	 * Every instance shares the one static descriptor set.
	 */
	protected OrderedXMLFieldDescriptors getDescriptors() { return getPropertyDefinitionDescriptors(); }


	// This section allows the nested and simple field values to be treated together as a simple list, when desired.

	protected ConfigObject[] getFieldValuesOfTypeNested()
	{
		// Starts from the superclass's nested values and appends the meta properties only when
		// there are some. LazyList.size and get read whatever form add produced; when that form is
		// already a ConfigObject array it is returned as is, otherwise it is copied into a new
		// array.
		Object list = super.getFieldValuesOfTypeNested();

		if (_metaProperty.size() > 0) list = LazyList.add(list, _metaProperty);

		int size = LazyList.size(list);
		if (size == 0)
		{
			return ConfigObject.EMPTY_NESTEDOBJ_ARRAY;
		}
		if (list instanceof ConfigObject[])
		{
			return (ConfigObject[]) list;
		}
		ConfigObject[] nestedArray = new ConfigObject[size];
		for (int i = 0 ; i < size ; ++i)
		{
			nestedArray[i] = (ConfigObject) LazyList.get(list, i);
		}
		return nestedArray;
	}

	protected  ValidatedValue[] getFieldValuesOfTypeSimple()
	{
        // Only the object-valued simple fields are collected, and only when they are non-null; the
        // five boolean flags are primitives and are not part of this list. An empty result returns
        // the shared empty array.
        Object list = super.getFieldValuesOfTypeSimple();
        
        if (_description != null) list = LazyList.add(list, _description);

        if (_name != null) list = LazyList.add(list, _name);

        if (_type != null) list = LazyList.add(list, _type);

        int size= LazyList.size(list);

        if (size == 0)
        {
            return ConfigObject.EMPTY_SIMPLE_ARRAY;
        }
        if (list instanceof ValidatedValue[])
        {
            return (ValidatedValue[]) list;
        }
        ValidatedValue[] simpleArray= new ValidatedValue[size];
        for (int i= 0 ; i < size ; ++i)
        {
            simpleArray[i]= (ValidatedValue) LazyList.get(list, i);
        }
        
        return simpleArray;
    }

	/******************************************************************************************************************************************/
	//	End Construction and Marshalling Stuff
	/******************************************************************************************************************************************/

	/* PropertyDefinition */

	/**
	 * The meta property definitions that every property definition implicitly has:
	 * Label, DefaultValue, InitialSpecifiedValue and FixedValue.
	 */
	public static final PropertyDefinition IMPLICIT_META[] = new PropertyDefinition[4];

	/** This method checks whether the PropertyDefinition is visible to the user in the GUI.
	 *
	 */
	public boolean showInGui()
	{
		// Hidden whenever hideInGui is set. Otherwise a non-fixed definition is shown, and a fixed
		// one only when notApplicable or showEvenWhenFixed is set. Example: fixed true,
		// notApplicable false and showEvenWhenFixed false gives false.
		return ! _hideInGui && (! _fixed || _notApplicable || _showEvenWhenFixed);
	}
	public boolean isMandatory()
	{
		// A not-applicable definition is never mandatory, even when optional is false.
		return ! _optional && ! _notApplicable;
	}

	public void applyDefaults()
	{
		// Rebuilds the meta property set; the null dependents stack starts a new cycle guard.
		makePropertySet(null);
	}

	protected void buildDesignTime1PostChildren()
	{
		// The design-time build runs after the children are built, so meta properties decoded as
		// children are already present when the set is made.
		makePropertySet(null);
	}

	protected void unbuildDesignTime()
	{
		// nothing to do
	}

	// Reports problems found while making the property set: an unusable message, and
	// invalid missing or default values of meta properties that have no actual value.
	public void reportNonPrimitiveProblems(ErrorReportRecursion recursion){
		// Nothing is reported until makePropertySet has run at least once.
		if (! d_propertySetMade) return;

		if (d_unusableMessage != null) recursion.appendErrorMessage(d_unusableMessage);

		// The lists are null when no editor could be made, which gives zero entries.
		int size = d_definitionList == null ? 0 : d_definitionList.size();
		for (int i = 0 ; i < size ; ++i)
		{
			Property p = null;
			String sayIfDefault = "";
			// If the property is optional and not supplied, there is no missing property.
			if (d_actualList.get(i) == null)
			{
				// A definition with no actual meta property is checked through its missing-value
				// placeholder if one was made, otherwise through its cloned default. A mistyped
				// actual leaves the actual entry null and makes no placeholder, so its default, if
				// any, is checked here and the type message comes from d_unusableMessage instead.
				if (d_missingProperty != null && d_missingProperty[i] != null)
				{
					p = d_missingProperty[i];
				}
				else
				{
					p = (Property) d_defaultList.get(i);
					sayIfDefault = "default ";
				}
			}
			// p stays null when an actual meta property exists, or when there is neither a
			// placeholder nor a default, so only those two fallbacks are reported here.
			if (p != null && ! p.isValid()){
				recursion.appendErrorMessage
				("error in " + sayIfDefault + "value of metaproperty " + ((PropertyDefinition) d_definitionList.get(i)).getName() + " : "
						+ p.getValidationMessage());
			}
		}
	}

	/**
	 * getMetaProperty matches by name string, so the Label meta property nearest the end of the
	 * list wins; without one the name is used, so name must be set. The Label value is cast to
	 * String.
	 */
	public String getLabel()
	{
		Property labelProp = getMetaProperty(LABEL);
		if (labelProp != null) return (String) labelProp.getValue();
		else return getName().toString();
	}

	public Property getMetaProperty(Name name)
	{
		return getMetaProperty(name.toString());
	}

	/**
	 * Scans from the end, so when names are duplicated the entry nearest the end is returned;
	 * returns null when none matches. Every entry must have a name.
	 */
	public Property getMetaProperty(String name)
	{
		for (int i = _metaProperty.size()-1 ; i >= 0 ; --i){
			if ( _metaProperty.get(i).getName().toString().equals(name)) return _metaProperty.get(i);
		}
		return null;
	}

	public static final String DEFAULT_VALUE = "DefaultValue";

	public static final String INITIAL_SPECIFIED_VALUE = "InitialSpecifiedValue";

	public static final String FIXED_VALUE = "FixedValue";

	public static final String LABEL = "Label";

	/**
	 * d_defaultValueProperty, d_initialSpecifiedProperty and d_fixedValueProperty are set by
	 * makePropertySet from the matching actual meta properties after prepareDefaultProperty, and
	 * are cleared by clearMyPropertySet; they stay null until the set is made.
	 */
	private Property d_defaultValueProperty;

	private Property d_initialSpecifiedProperty;

	private Property d_fixedValueProperty;

	/**
	 * Returns null both when there is no default and when the default's value is null.
	 */
	public Object getDefaultValue()
	{
		if (d_defaultValueProperty == null) return null;
		return d_defaultValueProperty.getValue();
	}

	public Object getInitialSpecifiedValue()
	{
	    if (d_initialSpecifiedProperty == null) return null;
	    return d_initialSpecifiedProperty.getValue();
	}

	public Property getDefaultProperty()
	{
		return d_defaultValueProperty;
	}
	
	public Property getInitialSpecifiedProperty()
	{
		return d_initialSpecifiedProperty;
	}

	public Object getFixedValue()
	{
		if (d_fixedValueProperty == null) return null;
		return d_fixedValueProperty.getValue();
	}

	public Property getFixedProperty()
	{
		return d_fixedValueProperty;
	}

	/*
	 * d_metapDefinition is built by makePropertySet, from the implicit
	 * meta property definitions, those of the type's editor and those
	 * added by the containing PropertyDefinitionSet.
     */
    private PropertyDefinition[] d_metapDefinition;

    /**
     * Holds the last type or consistency message from makePropertySet; later checks overwrite
     * earlier ones, so only one message survives.
     */
    String d_unusableMessage;

    private PropertySet d_propertySet= null;

    /**
     * Set when any build finishes, including the path where no editor exists, and never cleared;
     * it also stops makeMetaPdefPropertySet from rebuilding a meta definition.
     */
    private boolean d_propertySetMade= false;

    /**
     * Meta property definitions, default properties and indices of the actual
     * meta properties, each keyed by meta property name.
     */
    private OrderedMap d_definitionList= null;

    private OrderedMap d_defaultList= null;

    /**
     * Maps each meta name to the index of its actual meta property in the MetaProperty list, or to
     * null.
     */
    private OrderedMap d_actualList= null;

    /**
     * Holds, for each definition position, a placeholder for a mandatory meta property that has
     * neither an actual value nor a default; all other entries stay null.
     */
    private Property d_missingProperty[]= null;

    public PropertySet dgetPropertySet()
    {
        // MyPropertySet only has lists to read after makePropertySet, so callers get the empty set
        // before then.
        if (d_propertySetMade)
            return d_propertySet;
        else return PropertySet.EMPTY_SET;
    }

    public static final String TYPE_STRING= "string";

    /**
     * The implicit definitions are built when the class loads, in the fixed order Label,
     * DefaultValue, InitialSpecifiedValue, FixedValue. Only Label has a type; the other three get
     * a null type, which createDefinition leaves unset, and makePropertySet uses typed
     * placeholders in their place.
     */
    static
    {
        IMPLICIT_META[0]= createOptionalDefinition(LABEL, TYPE_STRING);
        IMPLICIT_META[1]= createOptionalDefinition(DEFAULT_VALUE, null);
        IMPLICIT_META[2]= createOptionalDefinition(INITIAL_SPECIFIED_VALUE, null);
        IMPLICIT_META[3]= createOptionalDefinition(FIXED_VALUE, null);
    }

    /**
     * dependents is the stack of definitions whose sets are being built further up the call chain,
     * used to break cycles between meta definitions; it is null at the top level.
     */
    private void makePropertySet(Stack<PropertyDefinition> dependents)
    {
        // The previous definition list is kept so that, at the end, an unchanged list of
        // definitions keeps the existing MyPropertySet instance.
        OrderedMap previousDefinitions= d_definitionList;
        clearMyPropertySet();
        PropertyEditor ed= null;
        try
        {
            // _type must be non-null here; a factory failure is displayed and treated as having no
            // editor.
            ed= PropertyEditorManager.getUtilityEditor(_type.toString());
        }
        catch (Factory.FactoryFailureException e)
        {
            TransformerEnv.displayException(e);
        }
        // Without an editor the type is marked unusable and an empty set is recorded as made,
        // leaving every list null.
        if (ed == null)
        {
            _type.setUnusable("A property of type " + _type.toString() + " could not be made.");
            d_propertySet= PropertySet.EMPTY_SET;
            d_propertySetMade= true;
            return;
        }
        else
        {
            _type.setUsable();
        }
        d_definitionList= new OrderedMap();
        d_defaultList= new OrderedMap();
        d_actualList= new OrderedMap();
        // Cleared only once an editor exists, before any check below can set it again.
        d_unusableMessage= null;

        boolean hasSpecificProblems= false;

        int actualCount= getMetaPropertyCount();

        // Editor meta definitions are built first, from last to first, so that their own defaults
        // exist before they are paired below; the forward pass further down calls
        // makeMetaPdefPropertySet again, which does nothing for any that are already made.
        PropertyDefinition edMeta[]= ed.getMetaPropertyDefinitions();

        if (edMeta != null)
        {
            for (int i= edMeta.length - 1 ; i >= 0 ; --i)
            {
                makeMetaPdefPropertySet(edMeta[i], dependents);
            }
        }
        int edMetaCount= edMeta == null ? 0 : edMeta.length;

        PropertyDefinition psetMeta[]= null;

        // Extra meta definitions come only from a containing PropertyDefinitionSet; any other
        // container contributes none.
        if (getContainingObject() instanceof PropertyDefinitionSet)
        {
            psetMeta= ((PropertyDefinitionSet) getContainingObject()).getAdditionalMetaPropertyDefinitions();
        }
        int psetMetaCount= psetMeta == null ? 0 : psetMeta.length;

        int implicitMetaCount= IMPLICIT_META.length;
        // Positions follow this layout: 0 to 3 implicit, then editor definitions, then container
        // definitions. Example: an editor with 2 meta definitions and a set with 1 give size 7,
        // with the editor entries at 4 and 5 and the container entry at 6.
        int size= implicitMetaCount + edMetaCount + psetMetaCount;
		
        d_metapDefinition= new PropertyDefinition[size];
        int idx;
		
        for (idx= 0 ; idx < implicitMetaCount ; ++idx)
        {
            PropertyDefinition impdef= IMPLICIT_META[idx];

            // The three value meta properties get a fresh definition on each build, typed like
            // this definition because their values share its type; Label reuses the shared static
            // definition once its own set is made.
            if (impdef.getName().strequals(DEFAULT_VALUE) || impdef.getName().strequals(INITIAL_SPECIFIED_VALUE) || impdef.getName().strequals(FIXED_VALUE))
            {	// Placeholder definitions: only the name, optional, and this definition's type.
                d_metapDefinition[idx]= new PropertyDefinition();
                d_metapDefinition[idx].setName(impdef.getName(), null);
                d_metapDefinition[idx].setOptional(true, null);
                d_metapDefinition[idx].setType(getType(), null);
            }
            else
            {
                makeMetaPdefPropertySet(impdef, dependents);
                d_metapDefinition[idx]= impdef;
            }
        }
        if (edMeta != null)
        {
            for (int i= 0 ; i < edMetaCount ; ++i, ++idx)
            {
                makeMetaPdefPropertySet(edMeta[i], dependents);
                d_metapDefinition[idx]= edMeta[i];
            }
        }
        if (psetMeta != null)
        { // never a "special"
            for (int i= 0 ; i < psetMetaCount ; ++i, ++idx)
            {
                makeMetaPdefPropertySet(psetMeta[i], dependents);
                d_metapDefinition[idx]= psetMeta[i];
            }
        }
		
        // Sized to match d_metapDefinition so that positions line up across all the lists.
        d_missingProperty= new Property[size];

        // Now fill in values in the definition, default and actual lists.
        metaLoop:
        for(int i = 0; i < d_metapDefinition.length; i++) 
        {
            // The name keys the definition, default and actual lists, and later code reads those
            // lists both by name and by position i.
            Name name= d_metapDefinition[i].getName();
            Name type= d_metapDefinition[i].getType();
            String nameString= name.toString();
            d_definitionList.put(nameString, d_metapDefinition[i]);
            d_missingProperty[i]= null;
            // Which could be a fixed value.
            Property defaultP= d_metapDefinition[i].getDefaultProperty();

            if (defaultP == null)
                defaultP=d_metapDefinition[i].getFixedProperty();
            if (defaultP == null)
            {
                d_defaultList.put(nameString, null);
            }
            else
            {
                // Clone the default so that the master and the copy are separate.
                Property pClone= new Property();
                // The clone gets its own name and type and, for ConfigObject values, a cloned
                // value, so edits to this copy never reach the meta definition's master; it is
                // then checked on its own.
                pClone.setName(name, null);
                pClone.setType(type, null);
                Object defaultVal= defaultP.getValue();

                if (defaultVal instanceof ConfigObject)
                {
                    defaultVal= ((ConfigObject) defaultVal).cloneSelf();
                    pClone.instantiateAllReferences();
                }
                pClone.setValue(defaultVal, null);
                d_defaultList.put(nameString, pClone);
                // Do a direct check on this relative to the propertyDefinition.
                pClone.checkPrimitiveProblems();
            }
            d_actualList.put(nameString, null);
            Property metap;
            metap= null;
            boolean foundIt= false;
            // The first actual meta property with a matching name decides the outcome, and the
            // break ends the scan; later duplicates are ignored here.
            for(int j = 0; j < actualCount; j++) 
            {
                metap= getMetaProperty(j);
                if (metap.getName().strequals(nameString))
                {
                    // For the three value meta properties the type must equal this definition's
                    // type, except that a string is also accepted for simple and smart-reference
                    // editors, to be upgraded by prepareDefaultProperty. Example: a number
                    // definition with a string DefaultValue passes only when its editor is one of
                    // those two.
                    if (nameString.equals(DEFAULT_VALUE) || nameString.equals(INITIAL_SPECIFIED_VALUE) || nameString.equals(FIXED_VALUE))
                    {
                        if (getType().strequals(metap.getType()) || (metap.getType().strequals(TYPE_STRING) && (ed instanceof SimplePropertyEditor || ed instanceof SmartReferencePropertyEditor)))
                        {
                            d_actualList.put(nameString, j);
                            foundIt= true;
                        }
                        else
                        {
                            // A mistyped value property is not itself marked unusable; the message
                            // goes to d_unusableMessage and resolution of this name stops, leaving
                            // no actual entry, no placeholder and no d_ value field for it.
                            d_unusableMessage= nameString + " must be type '" + getType() + "' not '" + metap.getType()
                            + "'";
                            hasSpecificProblems= true;
                            // A mistyped meta property is not resolved any further.
                            continue metaLoop;
                        }
                        break;
                    }
                    // Other meta properties must match their meta definition's type exactly; on a
                    // mismatch the property itself is marked unusable and resolution of this name
                    // stops.
                    if (metap.getType().strequals(d_metapDefinition[i].getType()))
                    {
                        d_actualList.put(nameString, j);
                        foundIt= true;
                    }
                    else
                    {
                        metap.setUnusable("Must be type '" + d_metapDefinition[i].getType() + "' not '" + metap.getType()
                        + "'");
                        hasSpecificProblems= true;
                        continue metaLoop;
                    }
                    break;
                }
            }
            boolean isLocal;
            // isLocal separates an actual meta property from the cloned default used when no
            // actual one was found.
            if (foundIt) isLocal=true;
            else
            {
                isLocal=false;
                metap= (Property) d_defaultList.get(i);
            }
            // With neither an actual value nor a default, only a mandatory meta definition gets a
            // placeholder carrying a context error; an optional one is left empty.
            if (metap == null)
            {
                if (! d_metapDefinition[i].getOptional())
                {
                    metap= new Property();
                    metap.setName(d_metapDefinition[i].getName(), null);
                    metap.setType(d_metapDefinition[i].getType(), null);
                    metap.setValue("- Please Specify -", null);
                    metap.setContextError("No value has been supplied for mandatory property " + metap.getName());
                    d_missingProperty[i]= metap;
                    hasSpecificProblems= true;
                }
            }
            else
            {
                // Earlier context errors and unusable marks are cleared before revalidating, since
                // this runs again on every rebuild.
                metap.clearContextError();
                metap.setUsable();
                if (metap.isValid())
                {
                    // Default, initial and fixed values are validated against this definition,
                    // after upgrading them from strings to its type where needed.
                    Property metapToUse;
                    PropertyDefinition metapDefToUse;

                    // The value meta properties are prepared against this definition and
                    // remembered in their fields; all others are checked against their own meta
                    // definition.
                    if (metap.getName().strequals(DEFAULT_VALUE))
                    {
                    	metapToUse=prepareDefaultProperty(metap);
                    	metapDefToUse=this;
                    	d_defaultValueProperty=metapToUse;
                    }
                    else if (metap.getName().strequals(INITIAL_SPECIFIED_VALUE))
                    {
                        metapToUse=prepareDefaultProperty(metap);
                        metapDefToUse=this;
                        d_initialSpecifiedProperty=metapToUse;
                    }
                    else if (metap.getName().strequals(FIXED_VALUE))
                    {
                    	metapToUse=prepareDefaultProperty(metap);
                    	metapDefToUse=this; 
                    	d_fixedValueProperty=metapToUse;
                    }
                    else 
                    {
                    	metapToUse=metap;
                    	metapDefToUse=d_metapDefinition[i];
                    }

                    // Context is added only when this definition's reference state is
                    // SmartReference.TICKETY_BOO.
                    if (this.getReferenceState() == SmartReference.TICKETY_BOO)
                    {
                    	metapToUse.getEditor().addContextToValue(metapToUse, metapDefToUse, this, i);
                    }
                    if (! metapToUse.isValid()) hasSpecificProblems= true;
                }
                else
                {
                    // An invalid actual meta property does not set the flag here, but an invalid
                    // default does.
                    if (! isLocal) hasSpecificProblems= true;
                }
            }
        }

        // Do additional, special preparation for any metaproperties that are shareable.
        String dfnames[]= { DEFAULT_VALUE, FIXED_VALUE };
        // For DefaultValue and FixedValue, the actual values of editor meta properties whose
        // editor allows sharing are copied onto this build's placeholder definition for that name.
        // The copy shares the value object; only the name and type are new.
        for (String mpName : dfnames)
        {
            PropertyDefinition mpdef= (PropertyDefinition) d_definitionList.get(mpName);
            for (int i= implicitMetaCount ; i < implicitMetaCount + edMetaCount ; ++i)
            {
                // d_actualList is read by position here; positions implicitMetaCount up to
                // implicitMetaCount + edMetaCount are the editor entries.
                Integer indexOfExistingActual= (Integer) d_actualList.get(i);

                if (indexOfExistingActual != null)
                {
                    Property mpValue= getMetaProperty(indexOfExistingActual.intValue());

                    if (mpValue.getEditor().valuesAreShareable())
                    {
                        Property clone= new Property();
                        clone.setName(new Name(mpValue.getName().toString()), null);
                        clone.setType(new Name(mpValue.getType().toString()), null);
                        clone.setValue(mpValue.getValue(), null);
                        if (mpdef == null) throw new NullPointerException("Meta Property definition is null");
                        mpdef.addMetaProperty(clone, null);
                    }

                }

            }
        }

        boolean newSet;

		// The set is rebuilt when the size changes or when any position holds a different
		// definition object; the comparison is by identity, not equality. Keeping the old instance
		// works because MyPropertySet reads the outer fields on every call.
		if (previousDefinitions == null || previousDefinitions.size() != size)
		{
			newSet = true;
		}
		else {
			int i = 0;
			newSet = false;
			for (; i < size; i++) {
				if (d_definitionList.get(i) != previousDefinitions.get(i)) {
					newSet = true;
					break;
				}
			}
		}
		
		if (newSet) d_propertySet= new MyPropertySet();

		// Rules between the fixed attribute and the value meta properties. Each failure marks the
		// offending property unusable and overwrites d_unusableMessage, so when several fail, the
		// last message stands.
		if (getDefaultProperty() != null && getFixed()) {
			d_unusableMessage= "Cannot have default value AND fixed value";
			getDefaultProperty().setUnusable(d_unusableMessage);
			hasSpecificProblems = true;
		}
		if (getFixedProperty() != null && ! getFixed()) {
			d_unusableMessage= "Cannot have fixed value unless 'fixed' attribute is true";
			getFixedProperty().setUnusable(d_unusableMessage);
			hasSpecificProblems = true;
		}
		if (getDefaultProperty() == null && getInitialSpecifiedProperty() != null) {
			d_unusableMessage= "Cannot have initial specified value unless there is also a default";
			getInitialSpecifiedProperty().setUnusable(d_unusableMessage);
			hasSpecificProblems = true;
		}
		
		// The flag reflects only this build, so it becomes false when nothing failed.
		setHasNonPrimitiveContentError(hasSpecificProblems);

		// Set last, so that dgetPropertySet and reportNonPrimitiveProblems use the set only after
		// all the lists are filled.
		d_propertySetMade= true;
	}

	private void clearMyPropertySet()
	{
		// Only the lists and the value fields are cleared; d_propertySet, d_propertySetMade and
		// d_unusableMessage keep their values.
		d_metapDefinition= null;
		d_definitionList= null;
		d_defaultList= null;
		d_actualList= null;
		d_missingProperty= null;
		d_defaultValueProperty = null;
        d_initialSpecifiedProperty = null;
		d_fixedValueProperty = null;
	}

	/**
	 * Builds a meta definition's set once, on first need. This definition is pushed before
	 * recursing, and a meta definition already on the stack is skipped, so a cycle such as meta
	 * definition B of A having A as a meta definition stops at the second visit instead of
	 * recursing forever.
	 */
	private void makeMetaPdefPropertySet(PropertyDefinition metapDefinition, Stack<PropertyDefinition> dependents)
	{
		if ( ! metapDefinition.d_propertySetMade)
		{
			if (dependents == null || ! dependents.contains(metapDefinition))
			{
				if (dependents == null)
				{
					// A fresh stack is created only at the top of a chain and is passed down to
					// every deeper call.
					dependents= new Stack<PropertyDefinition>();
				}
				dependents.push(this);
				metapDefinition.makePropertySet(dependents);
				dependents.pop();
			}
		}
	}

	/*
	 * A default, initial or fixed value given as a string is upgraded to a copy
	 * of the type of this definition; otherwise the given property is used as it is.
	 */
	private Property prepareDefaultProperty(Property p)
	{
		// A null property is passed through as null.
		if (p == null) return null;
		String givenType= p.getType().getLocalName();
		Property propertyToUse;
		// Local names are compared, so namespace prefixes do not matter. The upgrade happens only
		// when this definition is not a string and the given value is; otherwise p itself is
		// returned, not a copy. Example: a number definition with a string DefaultValue gets a new
		// property typed number that carries the string value and is checked against number.
		if (! TYPE_STRING.equals(_type.getLocalName()) && TYPE_STRING.equals(givenType))
		{ // Upgrade it!
			Property pClone= new Property();
			pClone.setName(p.getName(), null);
			pClone.setType(_type, null);

			pClone.setValue(p.getValue(), null);
			pClone.checkPrimitiveProblems();
			// A valid ConfigObject value takes the source property's project, and resolves its
			// references only when this definition's reference state is TICKETY_BOO.
			if (pClone.isValid() && pClone.getValue() instanceof ConfigObject)
			{
				pClone.setProject(p.getProject());
				if (this.getReferenceState() == SmartReference.TICKETY_BOO)
				{
					pClone.instantiateAllReferences();
				}
			}
			propertyToUse=pClone;
		}
		else
		{
			propertyToUse=p;
		}
		return propertyToUse;
	}

	/*
	 * The property set of the meta properties of this definition, backed by the
	 * lists built in makePropertySet.
	 */
	public class MyPropertySet implements PropertySet
	{
		/**
		 * Positions follow d_metapDefinition from the latest build of the enclosing definition.
		 */
		public int size()
		{
			return d_metapDefinition.length;
		}

		public PropertyDefinition getPropertyDefinition(int index)
		{
			return d_metapDefinition[index];
		}

		public Property getDefaultProperty(int index)
		{
			return (Property) d_defaultList.get(index);
		}

		/**
		 * No meta property is treated as fixed, which is why anyNonFixed returns true.
		 */
		public boolean isFixed(int index)
		{
			return false;
		}

		public boolean showInGui(int index)
		{
			return d_metapDefinition[index].showInGui();
		}

		public boolean anyNonFixed()
		{
			return true;
		}

		public Property getActualProperty(int index)
		{
			// An actual meta property comes first, then a missing-value placeholder; a placeholder
			// exists only where there is no actual value and no default, so the two never compete.
			Integer indexOfExistingActual = (Integer) d_actualList.get(index);
			if (indexOfExistingActual != null)
			{
				return getMetaProperty(indexOfExistingActual.intValue());
			}
			else if (d_missingProperty != null) { return d_missingProperty[index]; }
			else return null;
		}

		public Property getEffectiveProperty(int index)
		{
			// Falls back to the cloned default only when there is neither an actual value nor a
			// placeholder.
			Property valueToUse = getActualProperty(index);
			if (valueToUse == null)
				valueToUse = getDefaultProperty(index);
			return valueToUse;
		}

		public int indexForName(String name)
		{
			return d_definitionList.getIndexOfKey(name);
		}

		public void setActualValue(int index, Object actualValue, ConfigUpdater originator)
		{
			// Resolves the position to a name and delegates, so both forms follow the same rules.
			setActualValue(((PropertyDefinition) d_definitionList.get(index)).getName(), actualValue, originator);
		}

		public void setActualValue(Name name, Object actualValue, ConfigUpdater originator)
		{
			// An unknown name throws. With no existing actual value, a non-null value adds a new
			// meta property typed by the meta definition and a null value does nothing; with an
			// existing one, a non-null value updates it in place and null removes it. A newly
			// added property is not recorded in d_actualList until the set is rebuilt.
			PropertyDefinition pdef= (PropertyDefinition) d_definitionList.get(name.toString());

			if (pdef == null)
				throw new IllegalArgumentException("unrecognised property name '" + name + "'");

			Integer indexOfExistingActual= (Integer) d_actualList.get(name.toString());

			if (indexOfExistingActual == null)
			{
				if (actualValue != null)
				{
					Property p= new Property();
					p.setName(name, originator);
					p.setType(pdef.getType(), originator);
					p.setValue(actualValue, originator);
					PropertyDefinition.this.addMetaProperty(p, originator);
				}
			}
			else
			{
				if (actualValue != null)
				{
					Property p= PropertyDefinition.this.getMetaProperty(indexOfExistingActual.intValue());
					p.setValue(actualValue, originator);
				}
				else
				{
					removeMetaProperty(indexOfExistingActual.intValue(), originator);
					// The entry is cleared after removal so that later lookups of this name fall
					// back to the default.
					d_actualList.put(name.toString(), null);
				}
			}
		}

		public ConfigObject getContextObject()
		{
			// Returns the owning definition, so holders of the set can reach it.
			return PropertyDefinition.this;
		}
	}

	public PropertyEditor getEditor()
	{
		// Unlike makePropertySet, which records an unusable type, this reports a missing type or a
		// failed editor factory by throwing IllegalStateException, after displaying the factory
		// failure.
		if (_type == null) {
			throw new IllegalStateException("PropertyDefinition has no type");
		}
		try
		{
			return PropertyEditorManager.getUtilityEditor(_type.toString());
		}
		catch(Factory.FactoryFailureException e)
		{
			TransformerEnv.displayException(e);
			throw new IllegalStateException("Editor not creatable");
		}
	}

    /**
     * Factory methods for creating property definitions programmatically.
     */
    public static PropertyDefinition createDefinition(String name, String type, String desc)
    {
        // A null type or description is left unset rather than wrapped; every setter here gets a
        // null originator.
        PropertyDefinition pd= new PropertyDefinition();
        pd.setName(new Name(name), null);
        if (type != null) pd.setType(new Name(type), null);
        if (desc != null) pd.setDescription(new Description(desc), null);
        return pd;
    }

    public static PropertyDefinition createDefinition(String name, String type)
    {
        return createDefinition(name, type, null);
    }
    
    public static PropertyDefinition createOptionalDefinition(String name, String type, String desc)
    {
        PropertyDefinition pd= createDefinition(name, type, desc);
        pd.setOptional(true, null);
        return pd;
    }

    public static PropertyDefinition createOptionalDefinition(String name, String type, String desc, String label)
    {
        // Also attaches a Label meta property when a label is given, which getLabel then prefers
        // over the name.
        PropertyDefinition pd= createDefinition(name, type, desc);
        pd.setOptional(true, null);

        if (label != null)
        {
            Property l= Property.createLabel(label);
            pd.addMetaProperty(l, null);
        }
        return pd;
    }

    public static PropertyDefinition createOptionalDefinition(String name, String type)
    {
        return createOptionalDefinition(name, type, null);
    }
    
    public static PropertyDefinition createEmptyNodeSpec(Name name, Description desc, boolean optional)
	{
		PropertyDefinition copy= new PropertyDefinition();
		copy.setName(name, null);
		// Node spec definitions always use the type nodespec; the description and the optional
		// flag are taken as given, and the description may be null.
		copy.setType(new Name("nodespec"), null);
		copy.setDescription(desc, null);
		copy.setOptional(optional, null);
		return copy;
	}
	
	public static PropertyDefinition createFixedPropertyDefinition(String name, String type, String value)
	{
		PropertyDefinition pd = createDefinition(name, type);
		// The fixed attribute is set before the FixedValue meta property is added, matching the
		// rule in makePropertySet that a fixed value needs it; for the option type the same value
		// also seeds an options list meta property.
		pd.setFixed(true, null);
		Property fixedValue = Property.createStringValue("FixedValue", value);
		pd.addMetaProperty(fixedValue, null);
		if ("option".equals(type))
		{
			Property listProp = Property.createOptionsList(value);
			pd.addMetaProperty(listProp, null);
		}
		return pd;
	}

	public static PropertyDefinition createDefaultPropertyDefinition(String name, String type, String value)
	{
		PropertyDefinition pd = createDefinition(name, type);
		// The fixed attribute stays false, since makePropertySet rejects a default together with
		// it; for the option type the value also seeds an options list meta property.
		Property defaultValue = Property.createStringValue("DefaultValue", value);
		pd.addMetaProperty(defaultValue, null);
		if ("option".equals(type))
		{
			Property listProp = Property.createOptionsList(value);
			pd.addMetaProperty(listProp, null);
		}
		return pd;
	}

  /**
   * Creates a boolean meta property definition with the given default value.
   */
	public static PropertyDefinition makeBooleanMetaPropertyDefinition(String name, boolean defaultValue, String description)
	{
		// The default is stored as a DefaultValue meta property, so it takes effect only once
		// makePropertySet resolves it.
		PropertyDefinition pd = createDefinition(name, "boolean", description);
		Property p = Property.createBooleanValue(DEFAULT_VALUE, defaultValue);
		pd.addMetaProperty(p, null);
		return pd;
	}

}
