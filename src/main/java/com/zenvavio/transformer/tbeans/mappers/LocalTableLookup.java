package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.lookup.ILookupKeysAndValues;

import java.util.Map;

/**
 * LocalTableLookup performs a direct lookup of the input value in a Lookup Table. The Lookup Table must already exist
 * and not be empty.
 * 
 */
public class LocalTableLookup extends LookupTableAction
{

    /**
     * Overrides the dynamic Property Definitions for the LookupTableAction.
     * 
     * @param owner
     *            The current configuration that the user is working on.
     * @param configuration
     *            The latest configuration information for this particular reference.
     */
    @Override
    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration configuration)
    {
        // Get copy of base dynamic property definitions
        PropertyDefinitionSet baseDefinitionSet = (TBeanInfo) configuration.getReference().getObject();
        // Works on a clone so that changes to NoEntryOption and DefaultValue do not alter the
        // shared base definitions.
        PropertyDefinitionSet newDefinitionSet = (PropertyDefinitionSet) baseDefinitionSet.cloneSelf();
        newDefinitionSet.instantiateAllReferences();

        // Update property definitions for NoEntryOption
        PropertyDefinition noeDef = newDefinitionSet.getPropertyDefinition(NAME_NO_ENTRY_OPTION);
        // Only adjusts DefaultValue when the NoEntryOption property is present in the definitions.
        if (noeDef != null)
        {
            PropertyDefinition defaultDef = newDefinitionSet.getPropertyDefinition(NAME_DEFAULT_VALUE);
            if (defaultDef == null)
            {
                // Property is needed, so add it and customise for the particular option selected
                configureDefaultProperty(newDefinitionSet, configuration);
            } 
            else
            {
                // DefaultValue is made not applicable for every option except USE_DEFAULT_VALUE,
                // the only option that reads it.
                NoEntryOption noe = getNoEntryOption(configuration);
                boolean setOptional = (noe != NoEntryOption.USE_DEFAULT_VALUE);
                defaultDef.setNotApplicable(setOptional, null);
            }
        }

        return newDefinitionSet;
    }

    /**
     * Validates the Configuration
     * 
     * @param owner
     *            The current configuration object that the user is working on.
     * @param configuration
     *            The latest configuration information for this reference.
     */
    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        // Make sure that the lookup is valid (and not empty)
        Object refObj = configuration.getPropertyValue(NAME_TABLE);
        // A missing or non-LookupTable value is treated the same as an empty table.
        LookupTable ref = (refObj instanceof LookupTable) ? (LookupTable) refObj : null;
        if (ref == null || ref.getTableEntryCount() == 0)
        {
            configuration.setPropertyUnusable(NAME_TABLE, "has 0 entries");
        }
    }

    /**
     * Sets the Property values.
     * 
     * @param owner
     *            The mapper function that is working with the Property Values.
     * @param properties
     *            The map of the mapper function's properties.
     * @param configuration
     *            The latest configuration for this mapper function.
     */
    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        // Get base properties (scopes, etc)
        super.setProperties(owner, properties, configuration);

        // Get ILookupKeysAndValues interface of table and set flag to put result into a String for later transfer to output
        LookupTable table = (LookupTable) properties.get(NAME_TABLE);
        // This assumes setProperties runs only after the table is set; a null table throws
        // NullPointerException here.
        _lookup = (ILookupKeysAndValues) table.getLookup();
        // Set after super.setProperties, so it overrides the base class choice: results here are
        // always handled as Strings.
        _destinationAsString = true;
    }

    /**
     * Performs the Lookup with the given value.
     * 
     * @param input
     *            The input value to perform the lookup with.
     * @return The output value from the lookup.
     */
    @Override
    protected Object doLookup(Object[] input)
    {
        // Lookup for a match to key in first element of input
        Object output = _lookup.getValue(input[0]);
        // Only input[0] is used as the key; later inputs, such as the default value, are ignored
        // here.
        return output;
    }

}
