package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNodeReference;
import com.zenvavio.transformer.dad.DeciderCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.lookup.ILookupKeysAndValues;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.propertyeditors.PropertyRendering;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.ArrayList;
import java.util.Map;

/**
 * An abstract Action that performs a value lookup of some kind, sending the result to the output.
 * <p>
 * Subclasses have a "table" property which is used to determine the key-value pairs to use to lookup the input. The
 * interpretation of this table is done by the subclass. Subclasses may add other properties to help with the lookup.
 * <p>
 * Like other Actions, the input may be one or more NodeSpecs. The last input to be used is a special 'default value if
 * input does not appear' value.
 * 
 */
public abstract class LookupTableAction extends AER_Aware_ActionFunction
{
    /**
     * The property name associated with referencing a Lookup Table file.
     */
    public static final String NAME_TABLE = "Table";
    
    /**
     * The property name associated with assigning a 'No Entry' option.
     */
    public static final String NAME_NO_ENTRY_OPTION = "NoEntryOption";
    
    /**
     * The property name associated with assigning a Default Value if no match is found.
     */
    public static final String NAME_DEFAULT_VALUE = "DefaultValue";

    /**
     * What to do if the Input does not map to a lookup value
     */
    protected NoEntryOption _noEntryOption;

    /**
     * The ILookupKeysAndValues associated with the DadLookupTable reference. This is used to do the lookup against the
     * lookup value once found.
     */
    protected ILookupKeysAndValues _lookup;

    /**
     * Flag showing if values are read and written as Strings (TRUE) or as objects (FALSE)
     */
    protected boolean _destinationAsString = false;

    /**
     * Overrides the setting of Properties for the FunctionCall.
     * <p>
     * It sets the NoEntryOption.
     * 
     * @param owner
     *            The current configuration that the user is working on.
     * @param properties
     *            The properties to apply to this FunctionCall.
     * @param configuration
     *            The latest configuration information for this particular reference.
     */
    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        // Interpret properties re handling no-entry lookups : default to SET_TO_NULL
        _noEntryOption = getNoEntryOption(configuration);
        // A default value comes from a literal String input, so values must be read and written as
        // Strings for it to reach the output.
        if (_noEntryOption == NoEntryOption.USE_DEFAULT_VALUE)
        {
            _destinationAsString = true;
        }
    }

    /**
     * Performs the lookup if any of the Table values matches the given input.
     * 
     * @param input
     *            The input data.
     * @param destination
     *            The location where the method's output is to be placed.
     * @param runtime
     *            The current runtime state of the function processing.
     * @return The output from the lookup.
     */
    @Override
    protected Object doWork(Object input, Object destination, ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException
    {
        // Use the last input element as the default value as we are a legitimate "ValidObject" in the Action sense so
        // cannot diagnose a missing value at validation time.
        Object[] inputs = (Object[]) input;
        // The last input is taken as the default even when no default was configured; with a
        // single input it is the key itself.
        Object defaultValue = inputs[inputs.length - 1];

        // doLookup may return a String, an Object[] whose first element is the result, or null
        // when there is no entry.
        Object o = doLookup(inputs);

        Object output;
        // If we get a matching string from the table, return it
        if (o instanceof String)
        {
            // String results are passed through unchanged.
            output = o;
        }
        else if (o instanceof Object[])
        {
            // Strip off the key and return the single result
            output = ((Object[]) o)[0];
        }
        else if (o == null)
        {
            // Table entry does not exist for this input
            switch (_noEntryOption)
            {
            // SET_TO_NULL is also what getNoEntryOption returns when no option is configured.
            case SET_TO_NULL:
                output = null;
                break;

            // COPY_INPUT writes the key itself to the output.
            case COPY_INPUT:
                // Copy first input value
                output = ((Object[]) input)[0];
                break;

            // defaultValue is the last input, read as a String because USE_DEFAULT_VALUE forces
            // string mode.
            case USE_DEFAULT_VALUE:
                // Note: this will be null if no default was specified
                output = defaultValue;
                break;

            // Skipping leaves the destination untouched.
            case SKIP_OPERATION:
                throw new SkipAction(runtime, AER_Scenario.SOURCE_ABSENT);

            // Throwing stops processing of this message and reports the key that was not found.
            case THROW_EXCEPTION:
                // If NoEntryOption did indicate to throw an exception, create one
                // Get the input in appropriate format in case it needs to be displayed as Readable String
                Object inputExceptionValue = ((Object[]) input)[0];

                // Create exception with suitable message
                throw new DataStateException("No Entry in LookupTable for '" + inputExceptionValue + "'");

            default:
                // This branch is only reached if NoEntryOption gains a value that this switch does
                // not handle.
                throw new IllegalStateException("Unexpected NoEntryOption" + _noEntryOption);
            }
        }
        else
        {
            // lookup result was not a String or the expected array value - this is bad!
            throw new IllegalStateException("Unexpected input type " + o.getClass().getName());
        }

        return output;
    }

    /**
     * Updates the Output destination with the output from the lookup operation.
     * 
     * @param input
     *            The input to the action.
     * @param destination
     *            The location where the method's output is to be placed.
     * @param output
     *            The output of the lookup.
     * @param runtime
     *            The current runtime state of the Action processing.
     * @throws MomNodeException
     *             The location where the method's output is to be placed is not valid.
     */
    @Override
    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) throws MomNodeException
    {
        // In String mode a non-String output, such as an Object[] element, causes a
        // ClassCastException in this cast.
        if (_destinationAsString)
        {
            // Output is a String
            ((SimpleNode) destination).setStringValue((String) output, getExceptionMask());
        }
        else
        {
            // Output is an non string object
            ((SimpleNode) destination).setObjectValue(output, getExceptionMask());
        }
    }

    /**
     * How an input value in Action input is accessed
     * 
     * @param mns
     *            The NodeSpec of the input.
     * @param runtime
     *            The current runtime state of the Action processing.
     * @return Object representing the value of the item, or null if it hasn't been set
     */
    @Override
    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, StructureException, ParseException, SkipAction
    {
        // Inputs are read in the same mode that the output is written, so a copied input or
        // default value fits the destination.
        return _destinationAsString? runtime.getStringFromNodeSpec(mns) : runtime.getObjectFromNodeSpec(mns);
    }

    /**
     * Flag indicating that the operation itself does not result in any modification to the destination field.
     * <p>
     * The lookup always writes the result of the the lookup to the destination.
     * 
     * @return {@code false} indicating that the operation does not change the destination.
     */
    @Override
    protected boolean doWorkAffectsDestination()
    {
        // The destination's previous value is not an input to the lookup, so it does not need to
        // be read first.
        return false;
    }

    /**
     * Creates the array that holds the inputs passed into doWork.
     * 
     * @param inputCount
     *            The number of elements to create in the array.
     * @return The Object array to be used in the lookup.
     */
    @Override
    protected final Object[] makeInputArray(int inputCount)
    {
        // A plain Object[] is needed because doWork casts the input to Object[] and reads the last
        // slot as the default.
        return new Object[inputCount];
    }

    /**
     * The Lookup performs a single Table lookup to answer the question; "What does the Bot 'key' map to, in the 'table'
     * lookup"?
     * 
     * @return {@code true} always as there is only a single destination.
     */
    @Override
    protected boolean isSingleDestination()
    {
        return true;
    }

    /**
     * Adds the Default Value to the PropertyDefinitionSet.
     * 
     * @param definitionSet
     *            The PropertyDefinitionSet to add to.
     * @param configuration
     *            The latest configuration information for this particular reference.
     */
    protected void configureDefaultProperty(PropertyDefinitionSet definitionSet, TBeanConfiguration configuration)
    {
        // Add new definition (presented as optional if option for not present uses some kind of default anyway)
        NoEntryOption noe = getNoEntryOption(configuration);
        // DefaultValue is mandatory only when USE_DEFAULT_VALUE is selected.
        boolean optionalDefaultValue = (noe != NoEntryOption.USE_DEFAULT_VALUE);
        definitionSet.addPropertyDefinition(makeDefaultValuePDef(optionalDefaultValue), null);
    }

    /**
     * Performs the Action's main method which is to perform a Lookup.
     * 
     * @param input
     *            The input value to perform the lookup with.
     * @return The output value from the lookup.
     */
    protected abstract Object doLookup(Object[] input);

    /**
     * Obtain the NoEntryOption field.
     * 
     * @param configuration
     *            The latest configuration information for this particular reference.
     * @return The configured NoEntryOption.
     */
    protected NoEntryOption getNoEntryOption(TBeanConfiguration configuration)
    {
        // Default to set to null if no option is configured
        OptionPropertyValue opv = (OptionPropertyValue) configuration.getPropertyValue(NAME_NO_ENTRY_OPTION);
        // An unset option means SET_TO_NULL, which matches the default declared in
        // makeNoEntryOptionPDef.
        if (opv == null)
        {
            return NoEntryOption.SET_TO_NULL;
        }

        // Convert to an enum value and return
        return NoEntryOption.getOptionForUserText(opv.getValue());
    }

    /**
     * Generates and returns the Property Definition to define the NoEntryOption.
     * 
     * @return The newly created Property Definition.
     */
    protected static PropertyDefinition makeNoEntryOptionPDef()
    {
        // Create option for specifying what to do if a key value isn't present in the lookup
        PropertyDefinition pdef = PropertyDefinition.createOptionalDefinition("NoEntryOption", "option", "What to do if the Table does not contain an entry for the Key");
        Property metaP;

        // Customise UI label for this property.
        metaP = Property.createLabel("Action If Not Found");
        pdef.addMetaProperty(metaP, null);

        // Offer options from NoEntryOption enum
        ArrayList<String> options = new ArrayList<String>();
        // These are listed in a fixed display order; the texts must round-trip through
        // getOptionForUserText.
        options.add(NoEntryOption.getUserTextForOption(NoEntryOption.SET_TO_NULL));
        options.add(NoEntryOption.getUserTextForOption(NoEntryOption.COPY_INPUT));
        options.add(NoEntryOption.getUserTextForOption(NoEntryOption.USE_DEFAULT_VALUE));
        options.add(NoEntryOption.getUserTextForOption(NoEntryOption.SKIP_OPERATION));
        options.add(NoEntryOption.getUserTextForOption(NoEntryOption.THROW_EXCEPTION));

        metaP = Property.createOptionsList(options);
        pdef.addMetaProperty(metaP, null);

        // Default not-present value to SET_TO_NULL
        metaP = Property.createOptionValue("DefaultValue", NoEntryOption.getUserTextForOption(NoEntryOption.SET_TO_NULL));
        pdef.addMetaProperty(metaP, null);

        // This should be suppressed
        metaP = Property.createEnumValue("Rendering", DeciderCall.RenderingBehaviour.SUPPRESSED);
        pdef.addMetaProperty(metaP, null);

        // applyDefaults makes the OptionPropertyValue viewer treat the property as optional.
        pdef.applyDefaults(); // so that OptionPropertyValue viewer sees it as optional
        return pdef;
    }

    /**
     * @param optional
     *            Flag indicating whether to use the default value in the case of a value not being present in the lookup
     * @return A PropertyDefinition to use as a 'default if'/'default ifn't' Attribute
     */
    protected static PropertyDefinition makeDefaultValuePDef(boolean optional)
    {
        PropertyDefinition pdef = PropertyDefinition.createDefinition("DefaultValue", "nodespec", "The value to use if the Input does not appear in the table");

        // Set desired mandatory status for property
        pdef.setOptional(optional, null);

        Property metaP = Property.createLabel("Default Value");
        pdef.addMetaProperty(metaP, null);

        // Metaproperties - if not used, no effect:
        if (optional)
        {
            // Set property to 'not available'
            pdef.setNotApplicable(true, null);
        }
        else
        {
            // String (always literal)
            DadNodeReference dnr = new DadNodeReference();
            // A mandatory default is typed as a literal String, which fits string-mode reading of
            // inputs.
            dnr.setBotReference("String", null);
            metaP = Property.createDadNodeRefValue("Type", dnr);
            pdef.addMetaProperty(metaP, null);
            metaP = Property.createBooleanValue("defaultLiteral", true);
            pdef.addMetaProperty(metaP, null);

            metaP = PropertyRendering.makeRenderingMetaProp(PropertyRendering.Behaviour.SUPPRESSED);
            pdef.addMetaProperty(metaP, null);
        }

        return pdef;
    }
}
