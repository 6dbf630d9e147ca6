/*
 * Validates a FIX char value. It must be at most one character and must not be the field
 * separator; an empty string passes both checks.
 */
package com.zenvavio.transformer.tbeans.fix;

import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.GenericStringConverter;

public class CharConverter extends GenericStringConverter {

	@Override
	public void validate(SimpleNode node) throws ConverterConstraintException {
		String val = (String) node.getObjectValue();

		// check if length fits
		if (val.length() > 1) {
			throw new ConverterConstraintException("Fix", "Char value too long");
		}

		if (val.indexOf(FieldParser.FIELD_SEPARATOR) != -1) {
			throw new ConverterConstraintException("Fix", "Char is illegal separator character");
		}
	}
}
