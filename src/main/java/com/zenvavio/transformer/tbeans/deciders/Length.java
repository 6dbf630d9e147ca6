/*
 * Compares the length of the "Term1" string with a length given by the "Length" spec. The
 * Integer.compare result is passed to ComparisonDecider's convertToBoolean for the decision.
 * setProperties and validateConfiguration each handle this class's own properties and then call
 * the base class, so the base still processes the same configuration.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;

import java.util.Map;

@SuppressWarnings("unused")
public class Length extends ComparisonDecider
{
	public static final String TERM1 = "Term1";
	public static final String LENGTH = "Length";
	private NodeSpec _value;
	private NodeSpec _length;


	public boolean decide(Condition owner, Map properties, ActionRuntime runtime) throws ActionException, MomNodeException, SkipAction
	{
		String value = runtime.getStringFromNodeSpec(_value);
		// A missing value gives false, whatever comparison is configured.
		if (value==null) return false;

		int valueLength = value.length();

		Object o = runtime.getStringFromNodeSpec(_length);
		// The Length spec's string must parse as an int, such as "5". A non-numeric value throws
		// NumberFormatException, which decide does not catch.
		int length = Integer.parseInt((String)o);

		// For example, "abc" against a length of "5" gives compare(3, 5), which is negative, and
		// convertToBoolean maps that to the result.
		int result = Integer.compare(valueLength,length);

		return convertToBoolean(result);
	}

	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		_length = (NodeSpec) properties.get(LENGTH);
		_value = (NodeSpec) properties.get(TERM1);

		// Runs after this class's fields are set, with the same properties map, so the base class
		// reads the configuration in the same state.
		super.setProperties(owner,properties,configuration);
	}

	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		Object o = configuration.getPropertyValue(LENGTH);
		if (o==null)
		{
			configuration.setReferenceUnusable("Value for Length required");
		}
		else if (!(o instanceof NodeSpec))
		{
			configuration.setPropertyUnusable(LENGTH," must be a nodespec");
		}

		// Base validation still runs when Length is missing or of the wrong type, so both sets of
		// messages can be reported together.
		super.validateConfiguration(owner,configuration);
	}
}
