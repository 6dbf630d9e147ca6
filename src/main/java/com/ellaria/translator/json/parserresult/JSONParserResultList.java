/*
 * ArrayList of parsed nodes that also records the source span of its brackets.
 */
package com.ellaria.translator.json.parserresult;

import java.util.ArrayList;
import java.util.Collection;

public class JSONParserResultList<T extends JSONParserResult> extends ArrayList<T> implements JSONParserResult {

	/**
	 * Start and end stay UNKNOWN_LOCATION until a factory or a copy sets them; neither equivalent
	 * nor ArrayList's equals looks at them.
	 */
	private JSONParserResultLocation start = JSONParserResultLocation.UNKNOWN_LOCATION;
	private JSONParserResultLocation end = JSONParserResultLocation.UNKNOWN_LOCATION;

	public JSONParserResultList() {
		super();
	}

	public JSONParserResultList(Collection<T> c) {
		super(c);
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
		// The elements are compared in order, each by its own equivalent.
		if (!(o instanceof JSONParserResultList) || ((JSONParserResultList<?>) o).size() != size()) return false;
		// The size is checked first, so the indexed loop never reads past the end of the other
		// list.
		for (int i = 0; i < size(); i++) {
			if (!get(i).equivalent(((JSONParserResultList<?>) o).get(i))) return false;
		}
		return true;
	}

	@Override
	public JSONParserResult getDeepCopy() {
		// Each element is copied through its own getDeepCopy, so changes to nested containers of
		// the copy do not reach this list; the spans are shared.
		final JSONParserResultList<JSONParserResult> copy = new JSONParserResultList<>();
		copy.setStart(this.getStart());
		copy.setEnd(this.getEnd());
		this.forEach(
			t -> copy.add(t.getDeepCopy()));
		return copy;
	}

}
