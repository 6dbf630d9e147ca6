/*
 * Holds one JSON true or false with its source span, and also serves as the factory's
 * BooleanProvider.
 */
package com.ellaria.translator.json.parserresult;

import com.ellaria.translator.json.JSONResultFactory;

public class JSONParserResultBoolean extends JSONParserResultPrimitive<Boolean> implements JSONResultFactory.BooleanProvider {


	public static final JSONParserResultBoolean ABSENT_RESULT =
		new JSONParserResultBoolean(null, JSONParserResultLocation.UNKNOWN_LOCATION, JSONParserResultLocation.UNKNOWN_LOCATION);

	private final Boolean theBoolean;

	public JSONParserResultBoolean(final Boolean aBoolean, final JSONParserResultLocation start, final JSONParserResultLocation end) {
		super(start, end);
		theBoolean = aBoolean;
	}

	@Override
	public Boolean getBoolean() {
		return theBoolean;
	}

	@Override
	public Boolean getObject() {
		return theBoolean;
	}

	@Override
	public String toString() {
		return theBoolean.toString();
	}

	@Override
	public boolean equivalent(JSONParserResult o) {
		// Compares values only, through Boolean.compareTo; as with the other primitives, locations
		// are ignored and the receiver must hold a value.
		return o instanceof JSONParserResultBoolean && theBoolean.compareTo(((JSONParserResultBoolean) o).getBoolean()) == 0;
	}

	@Override
	public JSONParserResult getDeepCopy() {
		// The copy shares the Boolean and the locations, neither of which can be changed.
		return new JSONParserResultBoolean(theBoolean, this.getStart(), this.getEnd());
	}

}
