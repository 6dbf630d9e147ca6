/*
 * Decides whether a numeric value has no more decimal places than its currency allows. A named
 * lookup table maps a currency code to the allowed number of places, held as a string. decide gets
 * the value as a BigDecimal, resolves the code, looks up and parses the places, then compares them
 * with the value's scale. A value that does not parse, an unknown code or a place count that is
 * not a number each give false. validateConfiguration requires Value and Currency to be simple,
 * and a literal currency code must already be a key in the table.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.NamedLookupTable;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.smartreferences.LookupTableReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.Decider;

import java.math.BigDecimal;
import java.util.Map;

@SuppressWarnings("unused")
public class IsValidCurrencyValue extends Decider
{
	private NodeSpec _valueSpec;
	private NodeSpec _codeSpec;
	/**
	 * Currency table taken from the "Table" reference in setProperties. decide reads its values as
	 * the allowed decimal places.
	 */
	private NamedLookupTable _currencyDP;

	private static final String VALUE_ELEMENT = "Value";
	private static final String CURRENCY_NAME = "Currency";
	private static final String TABLE_NAME = "Table";

	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		Object o = configuration.getPropertyValue(VALUE_ELEMENT);
		if (o == null)
		{
			configuration.setReferenceUnusable("Value Must Be Specified");
		}
		else if (o instanceof NodeSpec)
		{
			NodeSpec ns = (NodeSpec) o;
			if (!ns.dMayBeSimple())
			{
				configuration.setPropertyUnusable("Value", " Must be a simple type");
			}
		}

		o = configuration.getPropertyValue(CURRENCY_NAME);
		if (o == null)
		{
			configuration.setReferenceUnusable("Currency property not specified");
		}
		else if (o instanceof NodeSpec)
		{
			NodeSpec ns = (NodeSpec) o;
			if (!ns.dMayBeSimple())
			{
				configuration.setPropertyUnusable(CURRENCY_NAME, " Must be a simple type");
			}
			else
			{
				// Only a literal code can be checked against the table at design time. A code that
				// comes from the data is met only at runtime, where a missing entry makes decide
				// return false.
				Literal lit = ns.getLiteral();
				if (lit != null)
				{
					String code = lit.toString();
					LookupTableReference ref = (LookupTableReference) configuration.getPropertyValue(TABLE_NAME);
					NamedLookupTable lookup = (NamedLookupTable) ref.getObject();
					lookup.instantiateAllReferences();
					if (!lookup.containsKey(code))
					{
						configuration.setPropertyUnusable(CURRENCY_NAME, "Currency value not found in CurrencyDP table");
					}
				}
			}
		}
	}

	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		_valueSpec = (NodeSpec) properties.get(VALUE_ELEMENT);
		_codeSpec = (NodeSpec) properties.get(CURRENCY_NAME);
		LookupTableReference ref = (LookupTableReference) properties.get(TABLE_NAME);
		_currencyDP = (NamedLookupTable) ref.getObject();
	}

	public boolean decide(Condition owner, Map properties, ActionRuntime runtime) throws ActionException, MomNodeException, SkipAction
	{
		Object o = runtime.getObjectFromNodeSpec(_valueSpec);
		BigDecimal value;
		// A value that is already a BigDecimal keeps its own scale. Anything else goes through its
		// string form, so "12.50" keeps scale 2 rather than being trimmed.
		if (o instanceof BigDecimal)
		{
			value = (BigDecimal) o;
		}
		else
		{
			try
			{
				String dec = runtime.getStringFromNodeSpec(_valueSpec);
				value = new BigDecimal(dec);
			}
			catch (Exception e)
			{
				return false;
			}
		}

		String code = runtime.getStringFromNodeSpec(_codeSpec);

		// The cast expects the table to hold strings. A code absent from the table yields null and
		// the result false.
		String placeString = (String)_currencyDP.getValue(code);
		if (placeString == null) return false;

		int places;
		try
		{
			places = Integer.parseInt(placeString);
		}
		catch (NumberFormatException e)
		{
			return false;
		}

		// Scale counts digits after the point. For example, "12.345" has scale 3 and fails with 2
		// places, while "12.5" has scale 1 and passes. "1E+3" has scale -3 and passes for any
		// place count of zero or more.
		return value.scale()<=places;
	}
}
