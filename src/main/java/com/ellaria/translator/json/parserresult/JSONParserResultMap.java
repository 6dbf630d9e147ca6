/*
 * Insertion-ordered map from member names to parsed nodes, with the source span of its braces.
 */
package com.ellaria.translator.json.parserresult;

import java.util.LinkedHashMap;

public class JSONParserResultMap extends LinkedHashMap<String, JSONParserResult> implements JSONParserResult {

	/**
	 * Set by the factory when the object opens and closes; left as UNKNOWN_LOCATION for maps built
	 * in code.
	 */
	private JSONParserResultLocation start = JSONParserResultLocation.UNKNOWN_LOCATION;
	private JSONParserResultLocation end = JSONParserResultLocation.UNKNOWN_LOCATION;

	public JSONParserResultMap() {
		super();
	}

	public void setStart(JSONParserResultLocation start) {
		this.start = start;
	}

	public void setEnd(JSONParserResultLocation end) {
		this.end = end;
	}

	@Override
	public JSONParserResultLocation getStart() {
		return start;
	}

	@Override
	public JSONParserResultLocation getEnd() {
		return end;
	}

	@Override
	public boolean equivalent(JSONParserResult o) {
		// The keys must match, and each value must be equivalent to the other's value for that key.
		if (!(o instanceof JSONParserResultMap) || !keySet().equals(((JSONParserResultMap) o).keySet())) return false;
		// Only the key sets are compared, not member order, so {a,b} and {b,a} with equivalent
		// values match.
		for (String key : keySet()) {
			if (!get(key).equivalent(((JSONParserResultMap) o).get(key))) return false;
		}
		return true;
	}

	@Override
	public JSONParserResult getDeepCopy() {
		// Values are deep-copied and keep their insertion order; the spans are shared.
		final JSONParserResultMap copy = new JSONParserResultMap();
		copy.setStart(this.getStart());
		copy.setEnd(this.getEnd());
		this.entrySet().stream().forEach(
			s -> copy.put(s.getKey(), s.getValue().getDeepCopy()));
		return copy;
	}

}
