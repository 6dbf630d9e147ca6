/*
 * Decides by comparing how many digits a numeric value has with a Digits count.
 * validateConfiguration requires Value to be an integer or decimal type, or a literal that
 * BigDecimal can parse. decide turns the value into a BigDecimal, optionally strips trailing zeros
 * and counts its digits, then passes the difference from Digits to the inherited convertToBoolean.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public class TotalDigits extends ComparisonDecider {

	public static final String VALUE_NAME = "Value";
	public static final String DIGITS_NAME = "Digits";
	public static final String INCLUDE_TRAILING = "IncludeTrailingZeros";

	private NodeSpec _value;
	private NodeSpec _compareToNode;
	/**
	 * When false, trailing zeros after the decimal point are not counted.
	 */
	private boolean _includeTrailing;

	@Override
	public void validateConfiguration(ConfigObject container,
			TBeanConfiguration configuration) {
		Object o = configuration.getPropertyValue(VALUE_NAME);
		if (o instanceof NodeSpec) {
			NodeSpec ns = (NodeSpec) o;
			BusinessObjectType bot = ns.getBOT();
			BOTValueAdapter adapter = bot == null? null : bot.getBOTValueAdapter();
			if (adapter == null) 
			{
				Literal l = ns.getLiteral();
				if (l == null)
					configuration.setPropertyUnusable(VALUE_NAME, "Must be specified");
				else
				{
					// The literal is assumed to be a String; it is parsed only to prove it is
					// numeric.
					String s = (String)ns.dgetLiteralObject();
					try
					{
						new BigDecimal(s);
					} catch (NumberFormatException e) {
						configuration.setPropertyUnusable(VALUE_NAME, "Must represent Integer or Decimal value");
					}
				}
			} else if (adapter.isInputConsistent(BigDecimal.class)
					|| adapter.isInputConsistent(BigInteger.class)) {
				// so far so good!
			} else {
				configuration.setPropertyUnusable(VALUE_NAME,
					"Must be type Integer or Decimal");
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setProperties(ConfigObject container, Map properties,
			TBeanConfiguration configuration) {
		super.setProperties(container, properties, configuration);
		_value = (NodeSpec) properties.get(VALUE_NAME);
		_compareToNode = (NodeSpec) properties.get(DIGITS_NAME);
		// Unboxed without a null check, so IncludeTrailingZeros must be supplied.
		_includeTrailing = ((Boolean) properties.get(INCLUDE_TRAILING))
				.booleanValue();
	}

	@Override
	public boolean decide(Condition container, Map properties,
			ActionRuntime runtime) throws ActionException, MomNodeException,
			SkipAction {

		Object o = runtime.getObjectFromNodeSpec(_value);
		if (o == null)
			return false;
		BigDecimal value;
		if (o instanceof BigDecimal) {
			value = (BigDecimal) o;
		} else if (o instanceof BigInteger) {
			value = new BigDecimal((BigInteger) o);
		} else if (o instanceof String) {
			// A string that is not a number throws NumberFormatException here.
			value = new BigDecimal((String)o);
		} else {
			throw new DataStateException("Unrecognized value type");
		}
		if (!_includeTrailing) {
			// For example 12.300 has precision 5; after stripping it becomes 12.3 with precision
			// 3.
			value = value.stripTrailingZeros();
		}
		int hasDigits = value.precision();
		// A negative scale means zeros in the integer part were dropped from the unscaled value,
		// so they are added back. 1200 strips to 1.2E+3 (precision 2, scale -2), giving 4 digits.
		if (value.scale() < 0) { hasDigits -= value.scale();}
		
		o = runtime.getObjectFromNodeSpec(_compareToNode);
		if (o == null)
			return false;
		// Digits must resolve to a BigInteger; intValue keeps only the low 32 bits of larger
		// values.
		int compareAgainst = ((BigInteger) o).intValue();
		if (compareAgainst < 0) {
			throw new DataStateException("Digits value must be non-negative");
		}

		// For example 3 digits against Digits 5 passes -2 to convertToBoolean, inherited from
		// ComparisonDecider.
		return convertToBoolean(hasDigits - compareAgainst);
	}
}
