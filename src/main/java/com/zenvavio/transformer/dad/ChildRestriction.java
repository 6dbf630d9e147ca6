/*
 * Models a configuration object that restricts one child of a base definition: optional format
 * specifications, description, default value and min/max occurrence overrides, plus the child
 * path. Setters replace a field and report the old and new values through fireChangedNotification;
 * the two nested objects, format specifications and default value, are finished when replaced and
 * attached to this object when set. A holder class builds the field descriptors once, and they
 * drive decoding and the split of values into nested and simple lists. At design time a shadow
 * supplied through setShadow exposes the base DadNode, and buildDesignTime2PostChildren checks
 * each override against it, marking values usable or unusable. When no format specifications are
 * present, an inner property set reads through to the base's format specifications, and writing an
 * actual value there creates a one-property FormatSpecifications on this object.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.UserSelectableConfigObject;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.util.StringUtils;

/**
 * XML Schema Definition of ChildRestriction complex type.
 * The emF types of each of the XML Schema nodes contained within this type
 * are tabulated here for quick reference.
 * <table><thead><tr><td>XML Schema Node</td><td>EMF Type</td></tr></thead>
 * <tr><td>tmd:FormatSpecifications</td><td>FormatSpecifications</td></tr>
 * <tr><td>tmd:Description</td><td>Description</td></tr>
 * <tr><td>tmd:DefaultValue</td><td>DefaultValue</td></tr>
 * <tr><td>xs:string</td><td>String</td></tr>
 * <tr><td>tmd:Occurrence</td><td>Occurrence</td></tr>
 * <tr><td>tmd:Occurrence</td><td>Occurrence</td></tr>
 * </table>
 */
public class ChildRestriction extends ConfigObject implements HasDescription, UserSelectableConfigObject
{
    /**
     * Owned nested object: the setter finishes the previous one and attaches the new one, and it
     * is listed among the nested values rather than the simple ones.
     */
    private FormatSpecifications _formatSpecifications;
    private Description _description;
    private DefaultValue _defaultValue;
    /**
     * The only field whose descriptor has 1 rather than 0 as its first bound; getName also falls
     * back to it when no underlying definition is available.
     */
    private java.lang.String _childPath;
    /**
     * Null means no override; getMinOccurs and getMaxOccurs then fall back to the base, or to
     * OCCURS_ONCE when there is no base.
     */
    private Occurrence _minOccursRestriction;
    private Occurrence _maxOccursRestriction;
    
    public FormatSpecifications getFormatSpecifications()
    {
        return _formatSpecifications;
    }
    
    /**
     * The old value is finished before the field changes, and the notification fires even when
     * both old and new are null. Passing null clears the field, after which dgetPropertySet falls
     * back to the shadow property set.
     */
    public void setFormatSpecifications( FormatSpecifications aValue
                             , ConfigUpdater originator )
    {
        FormatSpecifications existing = getFormatSpecifications();
        if ( existing != null )
            existing.finished();
            
        _formatSpecifications = aValue;
        if ( aValue != null )
        {
            aValue.setContainingObject( this, "FormatSpecifications" );
            setChildState(aValue);
        }
        fireChangedNotification( "FormatSpecifications" , -1, existing, aValue
                               , originator );
    }
    
    @Override
    public Description getDescription()
    {
        return _description;
    }
    
    @Override
    public void setDescription( Description aValue
                             , ConfigUpdater originator )
    {
        // The description is a simple value, so unlike the nested setters nothing is finished or
        // attached here.
        Description existing = getDescription();
        _description = aValue;
        fireChangedNotification( "Description" , -1, existing, aValue
                               , originator );
    }
    
    public DefaultValue getDefaultValue()
    {
        return _defaultValue;
    }
    
    public void setDefaultValue( DefaultValue aValue
                             , ConfigUpdater originator )
    {
        // Same replace, attach and notify sequence as setFormatSpecifications.
        DefaultValue existing = getDefaultValue();
        if ( existing != null )
            existing.finished();
            
        _defaultValue = aValue;
        if ( aValue != null )
        {
            aValue.setContainingObject( this, "DefaultValue" );
            setChildState(aValue);
        }
        fireChangedNotification( "DefaultValue" , -1, existing, aValue
                               , originator );
    }
    
    public java.lang.String getChildPath()
    {
        return _childPath;
    }
    
    public void setChildPath( java.lang.String aValue
                             , ConfigUpdater originator )
    {
        java.lang.String existing = getChildPath();
        _childPath = aValue;
        fireChangedNotification( "ChildPath" , -1, existing, aValue
                               , originator );
    }
    
    public Occurrence getMinOccursRestriction()
    {
        return _minOccursRestriction;
    }
    
    public void setMinOccursRestriction( Occurrence aValue
                             , ConfigUpdater originator )
    {
        // No range checks happen here; the bounds are validated later in
        // buildDesignTime2PostChildren, which marks the value usable or unusable.
        Occurrence existing = getMinOccursRestriction();
        _minOccursRestriction = aValue;
        fireChangedNotification( "minOccursRestriction" , -1, existing, aValue
                               , originator );
    }
    
    public Occurrence getMaxOccursRestriction()
    {
        return _maxOccursRestriction;
    }
    
    public void setMaxOccursRestriction( Occurrence aValue
                             , ConfigUpdater originator )
    {
        Occurrence existing = getMaxOccursRestriction();
        _maxOccursRestriction = aValue;
        fireChangedNotification( "maxOccursRestriction" , -1, existing, aValue
                               , originator );
    }
    
    
    // *************** methods implementing ConfigDecodable interface *****************
    //
    //
    
    
    @Override
    public void init() 
    {
        // Only the six decoded fields are reset; the design-time fields are cleared separately by
        // unbuildDesignTime.
        _formatSpecifications = null;
        _description = null;
        _defaultValue = null;
        _childPath = null;
        _minOccursRestriction = null;
        _maxOccursRestriction = null;
    }
    
    @Override
    protected void endConstructionImpl( ConfigDecodableDecoder decoder, ConfigDecodable parent ) 
                    throws com.zenvavio.transformer.configfiles.ConfigFileStructureException
    {
        // The superclass finishes its own fields first, then the descriptors local to this class
        // are processed starting at their offset.
        super.endConstructionImpl( decoder, parent );
        ConfigObject.endConstruction( ChildRestrictionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors()
                                    , ChildRestrictionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset()
                                    , false, this );
    }
    
    //
    //
    // *************** end of methods implementing ConfigDecodable interface *****************
    

    private static class ChildRestrictionDescriptorsHolder
    {
        /**
         * Built once by the JVM when the holder class is first used, so the descriptor list is
         * only created when descriptors are first needed.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(ChildRestriction.class, null, makeChildRestrictionDescriptors(), null);
    }
    
    private static java.util.Collection<XMLFieldDescriptor> makeChildRestrictionDescriptors()
    {
        java.util.List<XMLFieldDescriptor> descriptors = new java.util.ArrayList<XMLFieldDescriptor>();
        // Three element descriptors come first and three attribute descriptors follow; ChildPath
        // is the only one whose first bound is 1 instead of 0.
        descriptors.add( new XMLFieldDescriptor( "FormatSpecifications" 
                                               , "tmd:FormatSpecifications" 
                                               , XMLFieldDescriptor.ELEMENT_REP
                                               , 0, 1) );
    
        descriptors.add( new XMLFieldDescriptor( "Description" 
                                               , "tmd:Description" 
                                               , XMLFieldDescriptor.ELEMENT_REP
                                               , 0, 1) );
    
        descriptors.add( new XMLFieldDescriptor( "DefaultValue" 
                                               , "tmd:DefaultValue" 
                                               , XMLFieldDescriptor.ELEMENT_REP
                                               , 0, 1) );
    
        descriptors.add( new XMLFieldDescriptor( "ChildPath" 
                                               , "xs:string" 
                                               , XMLFieldDescriptor.ATTRIBUTE_REP
                                               , 1
                                               , 1) );
    
        descriptors.add( new XMLFieldDescriptor( "minOccursRestriction" 
                                               , "tmd:Occurrence" 
                                               , XMLFieldDescriptor.ATTRIBUTE_REP
                                               , 0
                                               , 1) );
    
        descriptors.add( new XMLFieldDescriptor( "maxOccursRestriction" 
                                               , "tmd:Occurrence" 
                                               , XMLFieldDescriptor.ATTRIBUTE_REP
                                               , 0
                                               , 1) );
    
        return descriptors;
    }
    
    protected static OrderedXMLFieldDescriptors getChildRestrictionDescriptors()
    {
        return ChildRestrictionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }
    
    @Override
    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getChildRestrictionDescriptors();
    }
    
    @Override
    protected ConfigObject[] getFieldValuesOfTypeNested()
    {
        // Starts from the superclass's nested values, then appends format specifications and
        // default value when non-null, in that order; description and occurrences go to the simple
        // list instead.
        Object list = super.getFieldValuesOfTypeNested();
        if (_formatSpecifications != null)
        {
            list = LazyList.add(list, _formatSpecifications);
        }
        if (_defaultValue != null)
        {
            list = LazyList.add(list, _defaultValue);
        }
        
        // No values gives the shared empty constant; a list already held as an array is returned
        // as is; otherwise each entry is copied into a new array of the exact size.
        int size = LazyList.size(list);
        if (size == 0)
            return ConfigObject.EMPTY_NESTEDOBJ_ARRAY;
        else if (list instanceof ConfigObject[])
            return (ConfigObject[]) list;
        
        ConfigObject[] array = new ConfigObject[size];
        for (int i = 0; i < size; ++i)
        {
            array[i] = (ConfigObject) LazyList.get(list, i);
        }
        return array;
    }
    
    @Override
    protected com.zenvavio.validation.ValidatedValue[] getFieldValuesOfTypeSimple()
    {
        // Appends description, then min, then max restriction, skipping nulls, and converts the
        // result the same way as the nested list.
        Object list = super.getFieldValuesOfTypeSimple();
        if (_description != null)
        {
            list = LazyList.add(list, _description);
        }
        if (_minOccursRestriction != null)
        {
            list = LazyList.add(list, _minOccursRestriction);
        }
        if (_maxOccursRestriction != null)
        {
            list = LazyList.add(list, _maxOccursRestriction);
        }
        
        int size = LazyList.size(list);
        if (size == 0)
            return ConfigObject.EMPTY_SIMPLE_ARRAY;
        else if (list instanceof com.zenvavio.validation.ValidatedValue[])
            return (com.zenvavio.validation.ValidatedValue[]) list;
        
        com.zenvavio.validation.ValidatedValue[] array = new com.zenvavio.validation.ValidatedValue[size];
        for (int i = 0; i < size; ++i)
        {
            array[i] = (com.zenvavio.validation.ValidatedValue) LazyList.get(list, i);
        }
        return array;
    }
    
    
    ////stuff for design-time info:

    
    private NonXsdShadow d_shadow = null;
    /**
     * Set through setUnmatched; when true the object reports itself disabled and unnecessary.
     * Cleared by unbuildDesignTime.
     */
    private boolean d_isUnmatched; //no base found
    /**
     * EMPTY_SET when there is no shadow or the child is prohibited, a MyPropertySet when there are
     * no format specifications, and left unchanged when format specifications exist.
     */
    private PropertySet d_shadowPropertySet;
    
    
    @Override
    public boolean objectIsEnabled()
    {
        //challenge the default answer if it is necessary...
        return super.objectIsEnabled() && !d_isUnmatched;  
    }

    @Override
    public boolean isUnnecessary()
    {
        // An unmatched restriction is unnecessary whatever it contains; otherwise it depends on
        // whether it restricts anything.
        if (d_isUnmatched) return true;
        return isNotRestricting();
            
    }
    
    /**
     * @return true if it is a restriction that does nothing
     */
    boolean isNotRestricting()
    {
        // For example, empty format specifications, a description of only spaces and all other
        // fields null give true; any occurrence override or default value, even a redundant one,
        // gives false.
        return (_formatSpecifications == null || _formatSpecifications.isEmpty()) 
            && _maxOccursRestriction == null
            && _minOccursRestriction == null
            && (_description == null || StringUtils.isBlank(_description.toString()))
            && _defaultValue == null;
    }
    
    @Override
    public boolean isThisOrSpecificChildInError()
    {
        return this.isInError() || isChildInError(); 
    }

    @Override
    protected void unbuildDesignTime()
    {
        // Called at the start of pass 1, so pass 2 only does work if setShadow supplies a shadow
        // between the two passes.
        d_shadow = null;
        d_shadowPropertySet = null;
        d_isUnmatched = false;
    }

    @Override
    protected void buildDesignTime1PostChildren()
    {
        unbuildDesignTime();
    }
    
    @Override
    protected void buildDesignTime2PostChildren()
    {
        // Without a shadow there is no base to compare against, so no override is marked either
        // way.
        if (d_shadow != null) //must also have already finished the DadNode's pass2.
        {
            // True only when max is 0 and the parent's content compositor is CHOICE; it then
            // suppresses both the max-below-min and min-above-max checks.
            boolean prohibitedChoice = false;
            if (_maxOccursRestriction != null)
            {
                if (_maxOccursRestriction.getValue() == 0)
                {
                    ComplexContentInterface cci = d_shadow.getParentDadNode().dgetComplexContent(DadNode.RUNTIME_TREE);
                    if (cci != null)
                    {
                        if (cci.dgetCompositor().asInt() == Compositor.CHOICE)//you can choose to prohibit only a single option
                        {
                            prohibitedChoice = true; 
                        }
                    }
                }
                
                // Checked in order: against the base maximum, then against the effective minimum.
                // Example: base max 3 and restriction 5 gives unusable; restriction 0 with base
                // min 1 outside a choice gives max below min; inside a choice it is usable.
                if (getBase() != null && _maxOccursRestriction.compareTo(getBase().getMaxOccurs()) > 0)
                    _maxOccursRestriction.setUnusable("Restriction cannot increase maximum occurrences allowed");
                else if ((_maxOccursRestriction.compareTo(getMinOccurs()) < 0) &&
                        !prohibitedChoice)
                    _maxOccursRestriction.setUnusable("Maximum cannot be less than minimum");
                else
                    _maxOccursRestriction.setUsable(); 
            }
            if (_minOccursRestriction != null)
            {
                // Checked in order: against the base minimum, the effective maximum, then a
                // negative value, which the message treats as unbounded. Example: base min 1 and
                // restriction 0 gives unusable because the minimum would decrease.
                if (getBase() != null && _minOccursRestriction.compareTo(getBase().getMinOccurs()) < 0)
                    _minOccursRestriction.setUnusable("Restriction cannot decrease minimum occurrences allowed");
                else if ((_minOccursRestriction.compareTo(getMaxOccurs()) > 0) &&
                        !prohibitedChoice)
                    _minOccursRestriction.setUnusable("Minimum cannot be more than maximum");
                else if (_minOccursRestriction.getValue() < 0)
                    _minOccursRestriction.setUnusable("Minimum cannot be unbounded");
                else
                    _minOccursRestriction.setUsable(); 
            }
                
            //can't amend fixed default
            if (_defaultValue != null)
            {
                // Marked usable first on every pass, so an earlier unusable mark clears unless the
                // base default still has a fixed constant.
                _defaultValue.setUsable();
                DadNode base = getBase();
                if (base != null)
                {
                    DefaultValue dv = base.getDefaultValue();
                    if (dv != null)
                    {
                        if (dv.getFixedConstant() != null)
                        {
                            //if this is not null then the default value will be ignore by the build 
                            //process and the unused default will be recorded as an error:
                            _defaultValue.setUnusable("Fixed Constant cannot be restricted");
                            _defaultValue.checkPrimitiveProblems();
                        }
                    }
                }
            }
            
            // Walks properties from last to first, marking each one not already unnecessary as
            // unusable; the format specifications then reset their child error flags so they
            // reflect these marks.
            if (_formatSpecifications != null && !d_shadow.enableFormatSpecificationsAmendments())
            {
                //tmd says only the actual value may be restricted,
                //but we only allow this value to be added if the underlying definition is a primitive
                //otherwise that is also an error (because it won't be carried into shadow definition'
                //non-Actual properties.

                int pCount = _formatSpecifications.getPropertyCount();
                for (int i = pCount - 1; i >= 0; --i) 
                {
                    Property p = _formatSpecifications.getProperty(i);
                    if(!p.isUnnecessary())
                    {
                        //its not the one already marked as unnecessary
                        p.setUnusable("Restrictions of NamedComponent not allowed");
                    }
                }
                
                //the FormatSpecifications does not know about those "setUnusable"'s 
                //that we have just given to its children, so handle'em here
                _formatSpecifications.resetChildErrorFlags();
            }
            
            // Runs after all marks are set, so this object's own checks and child error flags see
            // the final usable states used by isThisOrSpecificChildInError.
            checkPrimitiveProblems();
            
            resetChildErrorFlags();
        }
    }
    
    DadNode  getBase()
    {
        // Null until a shadow is set, which is why every base comparison above guards against
        // null.
        return d_shadow == null ? null : d_shadow.getBase();
    }
    void setUnmatched(boolean unmatched)
    {
        d_isUnmatched = unmatched;
    }
    
    
    ChildRestrictionShadow getShadow()
    {
        return d_shadow;
    }
    
    protected void setShadow(NonXsdShadow shadow)
    {
        // The shadow is stored before isProhibition runs because that check reads the base through
        // it.
        d_shadow = shadow;
        
        if (shadow == null || isProhibition())
        {
            d_shadowPropertySet = PropertySet.EMPTY_SET;
            //rather than an actual null
        }
        else
        {
            // Existing format specifications build their property set from the base's format
            // specifications; otherwise a MyPropertySet is created only if none exists yet, so an
            // existing instance is reused.
            if (_formatSpecifications != null)
            {
                _formatSpecifications.makePropertySet(shadow.getBase().dgetFormatSpecifications());
            }
            else if (d_shadowPropertySet == null || d_shadowPropertySet == PropertySet.EMPTY_SET)
                d_shadowPropertySet = new MyPropertySet();
        }
            
    }
    
    @Override
    public Name getName()
    {
        // Falls back to a name made from the child path when there is no shadow or no underlying
        // definition.
        if (d_shadow == null || d_shadow.getUnderlyingDefinition() == null)
        {
            return new Name(this._childPath);
        }
        return d_shadow.getUnderlyingDefinition().getName();
    }
    
    private Occurrence getMaxOccurs()
    {
        // Effective maximum: the override, else the base's, else OCCURS_ONCE; getMinOccurs follows
        // the same order.
        if (_maxOccursRestriction != null) return _maxOccursRestriction;
        DadNode base = getBase();
        return base == null ? Occurrence.OCCURS_ONCE : base.getMaxOccurs();
    }

    private Occurrence getMinOccurs()
    {
        if (_minOccursRestriction != null) return _minOccursRestriction;
        DadNode base = getBase();
        return base == null ? Occurrence.OCCURS_ONCE : base.getMinOccurs();
    }
    
    public final boolean isProhibition()
    {
        // An override decides alone: max 2 over a base max of 0 is not a prohibition; without an
        // override only a base max of 0 is.
        if (_maxOccursRestriction != null) return _maxOccursRestriction.getValue() == 0;
        DadNode base = getBase();
        return (base != null && base.getMaxOccurs().getValue()==0);
    }

    public PropertySet dgetPropertySet()
    {
        // Format specifications take precedence; otherwise the shadow set, and EMPTY_SET instead
        // of null before any shadow is set.
        if (_formatSpecifications != null)
            return _formatSpecifications.dgetPropertySet();
        return d_shadowPropertySet == null ? PropertySet.EMPTY_SET	: d_shadowPropertySet;
    }

    /**
     * Read-only view of the base's format specifications' property set; every read calls getBase,
     * and the set is only created in setShadow with a non-null shadow. It has no actual
     * properties, so getActualProperty returns null and defaults come from the base's effective
     * properties.
     */
    private class MyPropertySet implements PropertySet
    {

        /* (non-Javadoc)
         * @see com.zenvavio.transformer.dad.PropertySet#size()
         */
        @Override
        public int size()
        {
            return getBase().dgetFormatSpecifications().dgetPropertySet().size();
        }

        /* (non-Javadoc)
         * @see com.zenvavio.transformer.dad.PropertySet#getPropertyDefinition(int)
         */
        @Override
        public PropertyDefinition getPropertyDefinition(int index)
        {
            return getBase().dgetFormatSpecifications().dgetPropertySet().getPropertyDefinition(index);
        }

        /* (non-Javadoc)
         * @see com.zenvavio.transformer.dad.PropertySet#getDefaultProperty(int)
         */
        @Override
        public Property getDefaultProperty(int index)
        {
            return getBase().dgetFormatSpecifications().dgetPropertySet().getEffectiveProperty(index);
        }

        /* (non-Javadoc)
         * @see com.zenvavio.transformer.dad.PropertySet#getActualProperty(int)
         */
        @Override
        public Property getActualProperty(int index)
        {
            return null;
        }

        /* (non-Javadoc)
         * @see com.zenvavio.transformer.dad.PropertySet#getEffectiveProperty(int)
         */
        @Override
        public Property getEffectiveProperty(int index)
        {
            return getBase().dgetFormatSpecifications().dgetPropertySet().getEffectiveProperty(index);
        }
        
        
        @Override
        public boolean isFixed(int index)
        {
            return getBase().dgetFormatSpecifications().dgetPropertySet().isFixed(index);
        }
        

        /* (non-Javadoc)
         * @see com.zenvavio.transformer.dad.PropertySet#showInGui(int)
         */
        @Override
        public boolean showInGui(int index)
        {
            return getBase().dgetFormatSpecifications().dgetPropertySet().showInGui(index);
        }

        /* (non-Javadoc)
         * @see com.zenvavio.transformer.dad.PropertySet#anyNonFixed()
         */
        @Override
        public boolean anyNonFixed()
        {
            return getBase().dgetFormatSpecifications().dgetPropertySet().anyNonFixed();
        }

        /* (non-Javadoc)
         * @see com.zenvavio.transformer.dad.PropertySet#indexForName(java.lang.String)
         */
        @Override
        public int indexForName(String name)
        {
            return getBase().dgetFormatSpecifications().dgetPropertySet().indexForName(name);
        }

		@Override
		public void setActualValue(int index, Object actualValue, ConfigUpdater originator)
		{
			// Builds a property named and typed from the base definition at that index, wraps it
			// in new format specifications and installs them through the notifying setter, after
			// which dgetPropertySet returns their set instead of this one.
			PropertyDefinition pdef = getPropertyDefinition(index);
			//TODO, we must create a property with any micro-configuration that we need 
			//every time a property has an actual value whose semantic behaviours change 
			//behind the scenes
			Property p = new Property();
			p.setName(pdef.getName(), null);
			p.setType(pdef.getType(), null);
			p.setValue(actualValue, null);
			
			FormatSpecifications fs = new FormatSpecifications();
			fs.addProperty(p, null);
			setFormatSpecifications(fs, originator);//this should now trigger its
													//dgetPropertySet()
		}

		@Override
		public void setActualValue(Name name, Object actualValue, ConfigUpdater originator)
		{
			// The index from indexForName is passed on unchecked.
			setActualValue(indexForName(name.toString()), actualValue, originator);
		}

		@Override
		public ConfigObject getContextObject() { return ChildRestriction.this; }
    }

	/**
	 * Bypass the event-generating property-setter.
	 */
	void setFormatSpecificationsBackdoor(FormatSpecifications fs)
	{
		// Unlike setFormatSpecifications, the previous value is not finished and no notification
		// fires; fs must be non-null because it is attached right away.
		_formatSpecifications = fs;
		fs.setContainingObject( this, "FormatSpecifications" );
		setChildState(fs);
	}
    
}
