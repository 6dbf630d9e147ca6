package com.zenvavio.transformer.tbeans.fix;

import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.GenericStringConverter;

/**
 * A FIX string has no length limit here; it is only checked for the SOH separator.
 */
public class StringConverter extends GenericStringConverter {

	// Validate for parsing.
	// The only constraint is that it a string does not contain the separator character, which terminates it.
	@Override
	public void validate(SimpleNode node) throws ConverterConstraintException {
		String val = (String) node.getObjectValue();
		if (val.indexOf(FieldParser.FIELD_SEPARATOR) != -1) {
				throw new ConverterConstraintException("Fix", "String contains illegal separator character");
		}
	}
}
