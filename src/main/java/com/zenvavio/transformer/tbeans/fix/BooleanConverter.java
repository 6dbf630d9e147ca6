/*
 * Converts FIX booleans between Boolean objects and the strings Y and N, and asks for whitespace
 * to be collapsed in XML.
 */
package com.zenvavio.transformer.tbeans.fix;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.converters.AbstractBooleanConverter;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;

public class BooleanConverter extends AbstractBooleanConverter {
	// Boolean java object to string conversions for the FIX protocol.

	private static final String _true = "Y";
	private static final String _false = "N";

	@Override
	public Object objectFromString(String value) throws BotConstructionException {
		// Matching is exact and case-sensitive, so y, yes or a null value all throw.
		if (_true.equals(value)) {
			return Boolean.TRUE;
		} else if (_false.equals(value)) {
			return Boolean.FALSE;
		} else
			throw new BotConstructionException("Value " + value + " is neither " + _true + " nor " + _false);
	}

	@Override
	public String stringFromObject(Object o) {
		// The object must be a Boolean; any other type fails the cast.
		return (((Boolean) o).booleanValue()) ? _true : _false;
	}

	@Override
	public WhitespaceNormalization getXmlWhitespaceNormalization() {
		return WhitespaceNormalization.COLLAPSE;
	}
}
