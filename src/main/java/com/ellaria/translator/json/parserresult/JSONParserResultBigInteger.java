/*
 * Holds one JSON integer of any size with its source span, as built by JSONParserResultFactory for
 * integer tokens.
 */
package com.ellaria.translator.json.parserresult;

import com.ellaria.translator.json.JSONResultFactory;

import java.math.BigInteger;

public class JSONParserResultBigInteger extends JSONParserResultPrimitive<BigInteger> implements JSONResultFactory.BigIntegerProvider, Comparable<JSONParserResultBigInteger> {

	public static final JSONParserResultBigInteger ABSENT_RESULT =
		new JSONParserResultBigInteger(null, JSONParserResultLocation.UNKNOWN_LOCATION, JSONParserResultLocation.UNKNOWN_LOCATION);

	private final BigInteger theBigInteger;

	public JSONParserResultBigInteger(final BigInteger bigInteger, JSONParserResultLocation start, JSONParserResultLocation end) {
		super(start, end);
		this.theBigInteger = bigInteger;
	}

	@Override
	public BigInteger getBigInteger() {
		return theBigInteger;
	}

	@Override
	public BigInteger getObject() {
		return theBigInteger;
	}

	@Override
	public String toString() {
		return theBigInteger.toString();
	}

	@Override
	public boolean equivalent(JSONParserResult o) {
		// Only the numeric value is compared; start and end play no part, so the same number at
		// two places is equivalent.
		return o instanceof JSONParserResultBigInteger && this.compareTo((JSONParserResultBigInteger) o) == 0;
	}

	@Override
	public int compareTo(JSONParserResultBigInteger o) {
		// Both sides must hold a value, and ABSENT_RESULT holds none.
		return theBigInteger.compareTo(o.getBigInteger());
	}


	@Override
	public JSONParserResult getDeepCopy() {
		// The value and the locations are shared, since neither BigInteger nor
		// JSONParserResultLocation offers a way to change them.
		return new JSONParserResultBigInteger(theBigInteger, this.getStart(), this.getEnd());
	}

}
