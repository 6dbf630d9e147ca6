/*
 * Performs a lookup in a named lookup table chosen by the "Table" property. At configuration time
 * getDynamicPropertyDefinitions builds the editable property set from the referenced table's key
 * and value definitions, falling back to only the Table property while the reference is unresolved
 * or the table is in error, and validateConfiguration flags a broken table. setProperties resolves
 * the table into the inherited _lookup field and sets _destinationAsString, and doLookup queries
 * that table at run time.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionInfo;
import com.zenvavio.transformer.dad.DadNodeReference;
import com.zenvavio.transformer.dad.NamedLookupTable;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.dad.smartreferences.LookupTableReference;
import com.zenvavio.transformer.tbeans.propertyeditors.MappingNodeSpecEditor;

import java.util.Map;

//Perform a lookup on a NamedLookupTable where the Table is specified as a property.
public class NamedTableLookup extends LookupTableAction
{
	@Override
	public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner,
		TBeanConfiguration configuration)
	{
		//Cast is safe provided our ClassDescriptor has the correct BOT
		PropertyDefinitionSet baseSet = (TBeanInfo) configuration.getReference().getObject();
		PropertyDefinitionSet newSet = null;

		Object refObj = configuration.getPropertyValue("Table");
		LookupTableReference ref = refObj instanceof LookupTableReference ? 
				(LookupTableReference)refObj : null;
		// Stays true unless the table resolves and both it and its definition set are free of
		// errors, which selects the fallback set below.
		boolean inError = true;
		if (ref != null && ref.isValid())
		{
			NamedLookupTable nlt = (NamedLookupTable) ref.getObject();
			if (nlt != null)
			{
				nlt.instantiateAllReferences();
				PropertyDefinitionSet nltPropertyDefSet =
					nlt.getKeyAndValuePropertyDefinitionSet();

				if (!nlt.isChildInError() && nltPropertyDefSet != null &&
					!nltPropertyDefSet.isChildInError())
				{
					//Using a new PDS instance for cloning to
					newSet = new PropertyDefinitionSet()
					{
						@Override
						protected PropertyDefinition[] getAdditionalMetaPropertyDefinitions()
						{
							return new PropertyDefinition[]
								{ActionInfo.RENDERING_METAPROPERTY_DEFINITION};
						}
					};

					//clone the Table property, using the description from the referenced table
					PropertyDefinition nameDef =
						(PropertyDefinition) baseSet.getPropertyDefinition(
							"Table").cloneSelf();
					nameDef.setDescription(nlt.getDescription(), null);
					newSet.addPropertyDefinition(nameDef, null);

					// The resulting order is Table, the table's key and value definitions except
					// IsCaching, then the no-entry option and default value.
					for (int i = 0; i < nltPropertyDefSet.getPropertyDefinitionCount(); i++)
					{
						PropertyDefinition pd = nltPropertyDefSet.getPropertyDefinition(i);
						if (!pd.getName().strequals("IsCaching"))
						{
							newSet.addPropertyDefinition(
								(PropertyDefinition) pd.cloneSelf(), null);
						}
					}

					//add the "No entry" option and Default Value after the data values
					PropertyDefinition noEntryDef = makeNoEntryOptionPDef();

					newSet.addPropertyDefinition(noEntryDef, null);
					configureDefaultProperty(newSet, configuration);
					inError = false;
				}
			}
		}
		if (inError)
		{
			newSet = (PropertyDefinitionSet) baseSet.cloneSelf();
			// Removing from the end keeps the indices of definitions not yet visited unchanged;
			// since newSet is a clone of baseSet, index x names the same definition in both, so
			// only Table is left.
			for (int x = baseSet.getPropertyDefinitionCount() - 1; x >= 0; x--)
			{
				PropertyDefinition def = baseSet.getPropertyDefinition(x);
				if (! "Table".equals(def.getName().toString()))
					newSet.removePropertyDefinition(x, null);				
			}
		}
		return newSet;
	}
	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) 
	{
		Object refObj = configuration.getPropertyValue("Table");
		LookupTableReference ref = refObj instanceof LookupTableReference ?
				(LookupTableReference)refObj : null;
		// Only a valid reference is checked; a missing value or one that is not a table reference
		// is not flagged here.
		if (ref != null && ref.isValid())
		{
			NamedLookupTable nlt = (NamedLookupTable) ref.getObject();
			if (nlt == null)
			{
				configuration.setPropertyUnusable("Table",
					"Named Table " + ref.toString() + " is incorrectly configured");
			}
			else
			{
				// drive GetOrInstantiate references on the properties. This will
				// instantiate other referenced objects.
				nlt.instantiateAllReferences();
				if (nlt.isChildInError())
				{
					configuration.setPropertyUnusable("Table",
						"Named Lookup Table "
							+ ref.toString()
							+ " is incorrectly configured.");
				}					
			}
		}
	}
	
	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		// Reset before the properties are applied, so a reconfiguration whose table yields no
		// AnySimple type does not keep an earlier true value.
		_destinationAsString = false;
		super.setProperties(owner, properties, configuration);
		LookupTableReference id =
			(LookupTableReference) properties.get("Table");
		_lookup = (NamedLookupTable) id.getObject();

		// With no table or no key and value definitions, _destinationAsString stays false and
		// _lookup may be null.
		if (_lookup == null || _lookup.getKeyAndValuePropertyDefinitionSet() == null)
		{
			return;
		}
		PropertyDefinitionSet newPDS =
			(PropertyDefinitionSet) _lookup.getKeyAndValuePropertyDefinitionSet()
				.cloneSelf();
		for (int i = 0; i < newPDS.getPropertyDefinitionCount(); i++)
		{
			PropertyDefinition pd = newPDS.getPropertyDefinition(i);
			// Destination definitions are passed over, as are those without a Type meta-property;
			// the first remaining definition with one decides the flag, true for AnySimple, and
			// the method returns either way.
			if (MappingNodeSpecEditor.isDestination(pd))
			{
				continue;
			}
			else
			{
				Property metaP = pd.getMetaProperty("Type");
				if (metaP != null)
				{
					DadNodeReference dnr = (DadNodeReference) metaP.getValue();
					if (dnr.getBotReference().strequals("AnySimple"))
					{
						_destinationAsString = true;
					}
					return;
				}
			}
		}
	}

	@Override
	protected Object doLookup(Object[] inputs)
	{
		// Example: with three inputs the first two form the key array passed to getValue and the
		// last is dropped; with one or two inputs only inputs[0] is used as a single key.
		if (inputs.length > 2)
		{
			Object[] tmp = new Object[inputs.length -1];
			System.arraycopy(inputs, 0, tmp, 0, tmp.length);
			return _lookup.getValue(tmp);
		}
		return _lookup.getValue(inputs[0]);
	}
}
