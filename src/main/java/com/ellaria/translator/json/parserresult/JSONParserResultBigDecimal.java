/*
 * Holds one JSON decimal with its source span; JSONParserResultFactory returns it as the
 * BigDecimal provider.
 */
package com.ellaria.translator.json.parserresult;

import com.ellaria.translator.json.JSONResultFactory;

import java.math.BigDecimal;

public class JSONParserResultBigDecimal extends JSONParserResultPrimitive<BigDecimal> implements JSONResultFactory.BigDecimalProvider, Comparable<JSONParserResultBigDecimal> {

	public static final JSONParserResultBigDecimal ABSENT_RESULT =
		new JSONParserResultBigDecimal(null, JSONParserResultLocation.UNKNOWN_LOCATION, JSONParserResultLocation.UNKNOWN_LOCATION);

	private final BigDecimal theBigDecimal;

	public JSONParserResultBigDecimal(BigDecimal theBigDecimal, JSONParserResultLocation start, JSONParserResultLocation end) {
		super(start, end);
		this.theBigDecimal = theBigDecimal;
	}

	@Override
	public BigDecimal getBigDecimal() {
		return theBigDecimal;
	}

	@Override
	public BigDecimal getObject() {
		return theBigDecimal;
	}

	@Override
	public String toString() {
		return theBigDecimal.toString();
	}

	@Override
	public boolean equivalent(JSONParserResult o) {
		// Uses compareTo, which ignores scale, so 1.0 and 1.00 are equivalent, while equals from
		// JSONParserResultPrimitive uses BigDecimal.equals and treats them as different.
		return o instanceof JSONParserResultBigDecimal && this.compareTo((JSONParserResultBigDecimal) o) == 0;
	}

	@Override
	public int compareTo(JSONParserResultBigDecimal o) {
		return theBigDecimal.compareTo(o.getBigDecimal());
	}

	/**
	 * This is an overload, not an override: a call whose argument has the static type
	 * JSONParserResult binds to the method above. This one returns false instead of comparing when
	 * this value is null.
	 */
	public boolean equivalent(Object o) {

		if (o == null) return false;

		if (!(o instanceof JSONParserResultBigDecimal)) return false;

		return this.getObject() != null && this.getObject().compareTo( ((JSONParserResultBigDecimal) o).getBigDecimal() ) == 0;
	}

	@Override
	public JSONParserResult getDeepCopy() {
		// The copy reuses the value and the locations, since BigDecimal is immutable and
		// JSONParserResultLocation has no setters.
		return new JSONParserResultBigDecimal(theBigDecimal, this.getStart(), this.getEnd());
	}

}
