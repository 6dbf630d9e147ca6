/*
 * Base for scalar nodes: stores a fixed span and bases hashCode and equals on the wrapped value,
 * not on the locations.
 */
package com.ellaria.translator.json.parserresult;

public abstract class JSONParserResultPrimitive<T> implements JSONParserResult {

	private final JSONParserResultLocation start;
	private final JSONParserResultLocation end;

	public JSONParserResultPrimitive(JSONParserResultLocation start, JSONParserResultLocation end) {
		this.start = start;
		this.end = end;
	}


	public abstract T getObject();

	@Override
	public JSONParserResultLocation getStart() {
		return start;
	}

	@Override
	public JSONParserResultLocation getEnd() {
		return end;
	}

	@Override
	public int hashCode() {
		// Null values hash to 31, so a JSON null and every ABSENT_RESULT land in one bucket,
		// consistent with equals.
		return this.getObject() != null ? this.getObject().hashCode() : 31;
	}

	@Override
	public boolean equals(Object o) {

		if (this == o) return true;

		if (o == null) return false;

		// Subclass types are not compared as such; a Boolean node and a BigInteger node differ
		// only because their values' equals differ.
		if (!(o instanceof JSONParserResultPrimitive))
			return false;

		// Apart from itself, a null value equals only a JSONParserResultNull. Because of this, an ABSENT_RESULT
		// equals a JSON null.
		return this.getObject() != null ? this.getObject().equals(((JSONParserResultPrimitive) o).getObject())
			: o instanceof JSONParserResultNull;
	}

}
