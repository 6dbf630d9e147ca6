/*
 * JSON null with its source span; any two are equivalent wherever they appear.
 */
package com.ellaria.translator.json.parserresult;

public class JSONParserResultNull extends JSONParserResultPrimitive {

	public JSONParserResultNull(JSONParserResultLocation start, JSONParserResultLocation end) {
		super(start, end);
	}

	@Override
	public Object getObject() {
		// Returning null here makes JSONParserResultPrimitive.hashCode use its fixed 31.
		return null;
	}

	@Override
	public String toString() {
		return "null";
	}

	@Override
	public boolean equivalent(JSONParserResult o) {
		return o instanceof JSONParserResultNull;
	}

	@Override
	public JSONParserResult getDeepCopy() {
		return new JSONParserResultNull(this.getStart(), this.getEnd());
	}

}
