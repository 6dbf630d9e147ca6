package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.tbeans.TBean;

/**
* An object containing the property values for a TBean configuration.<br><br>

* An object of this class is passed to the TBean methods invoked during validation
* and during the computation of dynamic property definitions.
* The methods propertyIsDefault, getProperty and getPropertyValue are typically used within the TBean's 
* getDynamicPropertyDefinitions method, which is invoked repeatedly by setDynamicProperties.
**/
public class TBeanConfiguration
{
	//*************************************************************************
    //A TBeanConfiguration holds:
    //  _pValueSet, the PropertyValueSet supplied at construction.
    //  _pset, the PropertySet of that PropertyValueSet, refreshed whenever
    //    the property definitions change.
    //
    //_validationState is one of:
    //  0 (initial state, not validating)
    //  INVALID_TBEANINFO
    //      The reference is not instantiated, or its TBeanInfo is missing or in error.
    //  VALIDATION_IN_PROGRESS
    //      The validate method is running.
    //  VALIDATION_COMPLETE
    //      _isValid is definitive, and _tbean holds the TBean instance
    //      obtained if the configuration was valid.

    private PropertyValueSet _pValueSet; //The original container of the property values
    /**
     * Replaced in setDynamicProperties each time the PropertyValueSet accepts new definitions, so
     * every index lookup in this class uses the current layout.
     */
    private PropertySet _pset; //The PropertySet of _pValueSet
    /**
     * Exactly one of _ref and _defaultRef is set, chosen by the constructor used, unless the
     * SmartReference given is null. setReferenceUnusable and setReferenceUsable rely on this.
     */
    private SmartReference _ref; //null if _defaultRef is not null
    private DefaultSmartReference _defaultRef; //null if _ref is not null
    private TBean _tbean;
    private boolean _isValid;
    /**
     * Starts at 0. validate is the only method that sets VALIDATION_IN_PROGRESS and
     * VALIDATION_COMPLETE. INVALID_TBEANINFO is only set during construction.
     */
    private int _validationState;

    /**
     * The values only need to differ from each other and from 0, the initial state.
     */
    private final static int INVALID_TBEANINFO = 9; 
    	//Used as value of _validationState if the TBeanInfo is unusable
    private final static int VALIDATION_IN_PROGRESS = 1; 
    	//Used as value of _validationState while validating
    private final static int VALIDATION_COMPLETE = 2; 
    	//Used as value of _validationState once validation has finished
    //The initial value is 0.
    //*************************************************************************

    //*************************************************************************
    //Constructor
    //*************************************************************************
    /**
	* Create a TBeanConfiguration based on a PropertyValueSet and a SmartReference.
	* If the SmartReference is null, not instantiated, or refers to a missing or
    * erroneous TBeanInfo, the configuration is marked as having an invalid TBeanInfo.
	**/
    protected TBeanConfiguration(SmartReference ref, PropertyValueSet pvs)
    {
        _pValueSet = pvs;
        // The PropertySet is read once here and read again only after setDynamicProperties changes
        // the definitions.
        _pset = pvs.dgetPropertySet();
        _ref = ref;
        setInitialState(_ref);
    }//end constructor

    //*************************************************************************

    /**
	* Create a TBeanConfiguration based on a PropertyValueSet and a DefaultSmartReference.
	* The DefaultSmartReference must be non-null; the state of its SmartReference
    * is checked as for the other constructor.
	**/
    protected TBeanConfiguration(DefaultSmartReference defaultRef, PropertyValueSet pvs)
    {
        _pValueSet = pvs;
        _pset = pvs.dgetPropertySet();
        _defaultRef = defaultRef;
        // A null defaultRef fails here with a NullPointerException. The null check in
        // setInitialState only covers the SmartReference inside it.
        setInitialState(_defaultRef.getSmartReference());
    }//end constructor

    //*************************************************************************

    /**
	* Get the PropertyValueSet object associated with this TBeanConfiguration.
	**/
    protected PropertyValueSet getPropertyValueSet()
		{return _pValueSet;}

	//*************************************************************************

    /**
	* Get the TBean instance which is the product of calling the validate method.
    * This method will return null if validation is not complete, or the
    * configuration is invalid.
	**/
    protected TBean getTBean()
		{return (_validationState == VALIDATION_COMPLETE && isValid() ? _tbean : null);}

	//*************************************************************************

    /**
	* Get the SmartReference to the TBeanInfo of this configuration: the one given at
    * construction, or the one wrapped by the DefaultSmartReference; null if there is neither.
	**/
    public SmartReference getReference()
		{return (_ref != null ? _ref : (_defaultRef != null ? _defaultRef.getSmartReference() : null));}

	//*************************************************************************

	/**
	* Tell whether this is the default value of the property, ''i.e.'' whether
	* the property is known but has no actual value in the property set.
	**/
    public boolean propertyIsDefault(String propertyName)
    {
        int index = _pset.indexForName(propertyName);
        // An unknown name gives false, so a misspelt name cannot be told apart from a property
        // that has an actual value.
        return (index != -1 ? _pset.getActualProperty(index) == null : false);    
    }//end propertyIsDefault

    //*************************************************************************


    /**
	* Get the effective Property object associated with this name.
    * The Property object has references to the PropertyValueSet and PropertyDefinition,
    * from which the value and specification of the property can be obtained.
    * This method returns null if the property name is not recognised or the
    * property has no effective value.
	**/
	public Property getProperty(String propertyName)
	{
        int index = _pset.indexForName(propertyName);
        // The effective property may come from the default value rather than from _pValueSet.
        // setPropertyUnusable depends on that difference.
        return (index == -1 ? null : _pset.getEffectiveProperty(index));
	}//end getProperty

    //*************************************************************************
    /**
	* Convenience method for getting the value of the property specified by the parameter name.
    * The value may be non-null even if the property is not present,
    * if the default value is non-null.
	**/
    public Object getPropertyValue(String propertyName)
    {
        Property p = getProperty(propertyName);
        // A null result can mean an unknown name, an absent property, or a property whose value is
        // null.
        return (p == null ? null : p.getValue());
    }//end getPropertyValue

    //*************************************************************************

    /**
	* Get the PropertyDefinition object associated with the named property.
	**/
    public PropertyDefinition getPropertyDefinition(String propertyName)
    {
        int index = _pset.indexForName(propertyName);
        return (index == -1 ? null : _pset.getPropertyDefinition(index));
    }//end getPropertyDefinition

   
	//*************************************************************************

 	/**
	* Tell whether this TBeanConfiguration is valid.<br><br>

	* Once validation is complete the result of the validation is returned.
	* Otherwise, a missing TBeanInfo or a TBeanInfo in error state counts as valid
	* (that problem is reported elsewhere); the configuration is invalid if
	* the reference is unusable or any effective property is invalid.
	**/
	public boolean isValid()
	{
		if (_validationState == VALIDATION_COMPLETE)
			return _isValid; //Validation has run its course; _isValid is definitive
		// A null reference object is treated like a missing TBeanInfo. A configuration in the INVALID_TBEANINFO
		// state ends up here and returns true.
		TBeanInfo tbi = (getReference() == null ? null : (TBeanInfo )getReference().getObject());
		// A missing TBeanInfo or one in error is reported by the TBeanInfo itself. Returning true
		// keeps the same fault from also being reported as an error on every configuration.
		if (tbi == null || tbi.isInError())
			return true; //The TBeanInfo doesn't exist, or is not valid
		else if (_defaultRef != null && _defaultRef.isUnusable())
			return false;
		else if (_ref != null && _ref.isUnusable())
			return false;
		//Go through the properties to see if they are OK.
		for (int index = 0; index < _pset.size(); index++)
		{
			// A null effective property counts as valid. Only properties that are present can make
			// the configuration invalid.
			Property p = _pset.getEffectiveProperty(index);    
            if (p != null && !p.isValid())
			    return false;
		}//end for
		return true;

	}//end isValid

	//*************************************************************************

	/**
	* Construct a clone of the TBeanInfo associated with this configuration,
    * named 'Cloned_from_' followed by its original name, whose property definitions
    * are replaced by clones of those of the current property set.
	**/
	public PropertyDefinitionSet makeClonedDefinitionSet()
	{
		// The original TBeanInfo is never changed; only the clone returned by cloneSelf below is
		// changed.
		TBeanInfo tbi = (TBeanInfo )getReference().getObject();
		if (tbi == null)
			throw new IllegalStateException("The reference " + getReference() + "is invalid");
		tbi = (TBeanInfo )tbi.cloneSelf();
		// The prefix goes in front of the name read from the clone, which matches the original
		// name at this point.
		tbi.setName(new Name("Cloned_from_" + tbi.getName()), null);
		// The loop counts down so that each removal leaves the lower indexes where they are.
		for (int x = tbi.getPropertyDefinitionCount()-1; x >= 0; x--)
			tbi.removePropertyDefinition(x, null);
		//create all the property definitions of the _pset object
		tbi.setProject(_pValueSet.getProject());
		// The set is read again from _pValueSet rather than taken from the _pset field, though
		// setDynamicProperties keeps the two equal.
		PropertySet ps = _pValueSet.dgetPropertySet();
		for (int x = 0; x < ps.size(); x++)
		{
			PropertyDefinition oldPd = ps.getPropertyDefinition(x);
			tbi.addPropertyDefinition((PropertyDefinition )oldPd.cloneSelf(), null);
		}
		return tbi;
	}//end makeClonedDefinitionSet

	//*************************************************************************


    //*************************************************************************
    //Internal Methods
    //*************************************************************************


    /**
    * Set a property's state as unusable, and attach the parameter text as the
    * property's error message.<br><br>

    * This method can only be called during validation.
    **/
    public void setPropertyUnusable(String propertyName, String message)
    {
        // A property can only be flagged from inside the TBean's validateConfiguration call, which
        // runs between the two state changes in validate.
        if (_validationState != VALIDATION_IN_PROGRESS)
            throw new IllegalStateException("TBeanConfiguration not undergoing validation");
        int index = _pset.indexForName(propertyName);
        if (index == -1)
            throw new IllegalArgumentException("'" + propertyName + "' is not recognised");
        Property p = _pset.getEffectiveProperty(index);
        if (p == null)
            throw new IllegalArgumentException("'" + propertyName + "' is absent - cannot be marked unusable");
        // If the effective property belongs to a default, flagging that shared object would affect
        // every configuration that uses the default. The value is therefore copied into this value
        // set first.
        if (p.getContainingObject() != _pValueSet)
        {
            //Create a private object for the value to have a problem attached to
            p = _pValueSet.cloneDefaultValue(index);
			if (p == null)
				throw new NullPointerException("Unable to clone default value using index " + index);
        }
        p.setUnusable(message);
    }//end setPropertyUnusable

    //*************************************************************************

    /**
	* Mark the reference associated with this TBeanConfiguration as unusable,
    * with the parameter message as its error message.<br><br>

    * This method can only be called during validation.
	**/
	public void setReferenceUnusable(String message)
	{
        if (_validationState != VALIDATION_IN_PROGRESS)
            throw new IllegalStateException("TBeanConfiguration not undergoing validation");
        // Whichever reference the constructor supplied is flagged. When _defaultRef is null, _ref
        // is assumed to be non-null.
        if (_defaultRef != null)
            _defaultRef.setUnusable(message);
        else
            _ref.setUnusable(message);
	}//end setReferenceUnusable()

    //*************************************************************************

	/**
	* Mark the reference associated with this TBeanConfiguration as usable.<br><br>
    * This method can only be called during validation.
	**/
	private void setReferenceUsable()
	{
        if (_validationState != VALIDATION_IN_PROGRESS)
            throw new IllegalStateException("TBeanConfiguration not undergoing validation");
        // Clears any unusable flag left by an earlier validation before the TBean runs again.
        if (_defaultRef != null)
            _defaultRef.setUsable();
        else
            _ref.setUsable();
	}//end setReferenceUsable()

	//*************************************************************************

    /**
    * Inform the TBean class underlying this configuration of any possible dynamic changes
    * it may need to make to its property specifications
    * (which might for example depend on one or more of the other properties).<br><br>

    * The TBean's 'getDynamicPropertyDefinitions' method is called repeatedly
    * until it returns null or the PropertyValueSet accepts no further change
    * of property definitions.
	**/
	void setDynamicProperties()
	{
        //Do not call if the TBeanInfo is in error state
        if (_validationState == INVALID_TBEANINFO)
            return;
		// The early return for INVALID_TBEANINFO above guarantees that tbi exists and is not in
		// error.
		TBeanInfo tbi = (TBeanInfo )getReference().getObject();
		TBean tb = tbi.dgetInstance();
		if (tb == null)
			return; //No TBean instance to supply dynamic definitions
		for (int iterations = 0;;)
		{
            // The TBean sees the current value set and this configuration. It returns null once it
            // needs no change to the definitions.
            PropertyDefinitionSet newDefs = tb.getDynamicPropertyDefinitions(_pValueSet, this);
			if (newDefs == null)
                break;
			//The new property set definitions may be already available in the TBeanInfo cache
			newDefs = tbi.cacheDynamicPropertyDefinitionSet(newDefs);
			// A cached set keeps the project of its first user. A value set from another project
			// is rejected instead of being given definitions from a foreign project.
			if (newDefs.getProject() == null)
				newDefs.setProject(_pValueSet.getProject());
			else if (newDefs.getProject() != _pValueSet.getProject())
				throw new IllegalStateException("Wrong project during setPropertyDefinitions");
            //Ensure the deserialised references have their 'link' objects
            newDefs.instantiateAllReferences();
			//Now try to pass these new property definitions to the PropertyValueSet
			if (!_pValueSet.setPropertyDefinitions(newDefs))
				break;
			// The _pset field is read again so that later lookups by name use the new definitions.
			_pset = _pValueSet.dgetPropertySet();
			// A hard limit of 1000 successful changes. Definitions that keep switching back and
			// forth would otherwise loop forever.
			if (++iterations == 1000)
			{
				//The property definitions keep changing; this may happen because of
				//circular dependencies among the properties of the TBean.
				throw new IllegalStateException("There is a serious problem with the properties " +
												"of '" + _ref + "' - please examine these properties " +
												"to see if they have circular dependencies.");
			}
            //Reset the error flags of the children before the next iteration
            _pValueSet.resetChildErrorFlags();
		}//end for
	}//end setDynamicProperties

    //*************************************************************************

    /**
    * Validate the properties of this TBeanConfiguration.
    * Invoke the TBean's validateConfiguration method.
    * After validation is done the validationState field is set to VALIDATION_COMPLETE.<br><br>

    * If the validateConfiguration method throws an exception, the reference is marked
    * unusable and the configuration is invalid. Otherwise validity is recomputed,
    * and if the configuration is valid a TBean instance is obtained for it.
    **/
    void validate()
    {
        // This is set before anything else so that setReferenceUsable and the TBean's calls to the
        // unusable setters pass their state checks.
        _validationState = VALIDATION_IN_PROGRESS;
        TBeanInfo tbi = (getReference() == null ? null : (TBeanInfo )getReference().getObject());
        if (tbi != null)
            //Ensure the deserialised references have their 'link' objects
            tbi.instantiateAllReferences();
        // With no TBeanInfo or no TBean instance, the configuration is treated as valid and _tbean
        // stays null.
        if (tbi == null || tbi.dgetInstance() == null)
        {
            //Nothing to validate against
            _isValid = true;
            _validationState = VALIDATION_COMPLETE;
            return;
        }
        TBean tb = tbi.dgetInstance();
        // This must come after the state is set to in progress, or the private setter throws.
        setReferenceUsable();
        try
        {
            tb.validateConfiguration(_pValueSet, this);
        }
		catch (Exception e)
		{
            // Some exceptions have no message; in that case the class name is used, so the
            // reference error text is never "null".
            String errorMessage = e.getMessage();
            if (errorMessage == null)
                errorMessage = e.getClass().getName();
            // Assumes the reference has a ConfigFile. A null ConfigFile would throw here inside
            // the catch block.
            TransformerEnv.printError("Exception thrown by validate method of TBean " + getReference().getConfigFile().getName());
            TransformerEnv.displayException(e);
            setReferenceUnusable("validation method aborted: '" + errorMessage + "'");
            _isValid = false;
            _validationState = VALIDATION_COMPLETE;
        }
        // Still being in progress here means no exception was caught, because the catch block sets
        // the state to complete.
        if (_validationState == VALIDATION_IN_PROGRESS)
        {
            //No exception - the validateConfiguration method believes all is OK. We now
            //know about changes made, so we can do a proper check for validity.
            _isValid = isValid();
            //If the configuration is valid, get a TBean for users of this TBeanConfiguration
            if (_isValid)
				_tbean = tbi.dgetInstance(this);
           // The state must become complete only after isValid has run above. Otherwise isValid
           // would simply return the stale _isValid field.
           _validationState = VALIDATION_COMPLETE;
        }
    }//end validate

    //*************************************************************************

    /**
    * Set the state of the TBeanConfiguration at construction.
    * The TBeanConfiguration is marked INVALID_TBEANINFO if the reference is null,
    * not instantiated, or refers to a missing TBeanInfo or one in error state.
    **/
    private void setInitialState(SmartReference smartReference)
	{
        // A reset is needed because both constructors call this method. The state 0 is what allows
        // setDynamicProperties to run.
        _validationState = 0; //Not VALIDATION_IN_PROGRESS or VALIDATION_COMPLETE
        // State 2 is the reference state that this code treats as instantiated.
        // cacheDynamicPropertyDefinitionSet checks for the same value.
        if (smartReference == null || smartReference.getState() != SmartReference.TICKETY_BOO)
        {
            //No reference, or the reference is not instantiated
            _validationState = INVALID_TBEANINFO;
            return;
        }
        TBeanInfo tbi = (TBeanInfo )smartReference.getObject();
        if (tbi == null || tbi.isInError())
            _validationState = INVALID_TBEANINFO;
    }//end setInitialState

    //*************************************************************************


}//end TBeanConfiguration
