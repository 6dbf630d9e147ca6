/*
 * Builds a JSONParserResult tree while JacksonJSONParser walks the tokens, giving each node the
 * source span it came from. A container gets its start when it is opened and its end when it is
 * closed. A scalar takes both at once, with its start found by stepping back from the parser's
 * current location by the token's length.
 */
package com.ellaria.translator.json.parserresult;

import com.fasterxml.jackson.core.JsonParser;
import com.ellaria.translator.json.JSONResultFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class JSONParserResultFactory extends JSONResultFactory {

	@Override
	public Map initializeMap(JsonParser jp) {
		JSONParserResultMap map = new JSONParserResultMap();
		// Called on START_OBJECT, when the parser's location is just past the opening brace, so -1
		// points at the brace.
		map.setStart(new JSONParserResultLocation(jp.getCurrentLocation(), -1));
		return map;
	}

	@Override
	public Map finalizeMap(Map map, JsonParser jp) {
		// Called after END_OBJECT, so the location is just past the closing brace; the cast needs
		// a map created by initializeMap.
		JSONParserResultMap traceJSONMap = (JSONParserResultMap) map;
		traceJSONMap.setEnd(new JSONParserResultLocation(jp.getCurrentLocation()));
		return map;
	}

	@Override
	public List initializeList(JsonParser jp) {
		JSONParserResultList list = new JSONParserResultList();
		list.setStart(new JSONParserResultLocation(jp.getCurrentLocation(), -1));
		return list;
	}

	@Override
	public List finalizeList(List list, JsonParser jp) {
		JSONParserResultList traceJSONList = (JSONParserResultList) list;
		traceJSONList.setEnd(new JSONParserResultLocation(jp.getCurrentLocation()));
		return super.finalizeList(list, jp);
	}

	@Override
	public BooleanProvider getTrueResult(JsonParser jp) {
		// Example: if the location after true is column 14, the start is column 10, four
		// characters back; false steps back five.
		return new JSONParserResultBoolean(
			super.getTrueResult(jp).getBoolean(),
			new JSONParserResultLocation(jp.getCurrentLocation(), -4),
			new JSONParserResultLocation(jp.getCurrentLocation())
		);
	}

	@Override
	public BooleanProvider getFalseResult(JsonParser jp) {
		return new JSONParserResultBoolean(
			super.getFalseResult(jp).getBoolean(),
			new JSONParserResultLocation(jp.getCurrentLocation(), -5),
			new JSONParserResultLocation(jp.getCurrentLocation())
		);
	}

	@Override
	public JSONParserResultNull getNullResult(JsonParser jp) {
		return new JSONParserResultNull(
			new JSONParserResultLocation(jp.getCurrentLocation(), -4),
			new JSONParserResultLocation(jp.getCurrentLocation())
		);
	}

	@Override
	public BigIntegerProvider getBigIntegerResult(JsonParser jp) throws IOException {
		// The value is read first, as Java evaluates arguments left to right, and the length of
		// its text gives the step back: 12345 ending at offset 20 starts at 15.
		return new JSONParserResultBigInteger(
			super.getBigIntegerResult(jp).getBigInteger(),
			new JSONParserResultLocation(jp.getCurrentLocation(), 0 - jp.getValueAsString().length()),
			new JSONParserResultLocation(jp.getCurrentLocation())
		);
	}

	@Override
	public BigDecimalProvider getBigDecimalResult(JsonParser jp) throws IOException {
		return new JSONParserResultBigDecimal(
			super.getBigDecimalResult(jp).getBigDecimal(),
			new JSONParserResultLocation(jp.getCurrentLocation(), 0 - jp.getValueAsString().length()),
			new JSONParserResultLocation(jp.getCurrentLocation())
		);
	}


	@Override
	public StringProvider getStringResult(JsonParser jp) throws IOException {
		// Two more characters are subtracted for the quotes, so "abc" ending at column 9 starts at
		// column 4.
		return new JSONParserResultString(
			super.getStringResult(jp).getString(),
			new JSONParserResultLocation(jp.getCurrentLocation(), 0 - jp.getValueAsString().length() - 2),
			new JSONParserResultLocation(jp.getCurrentLocation())
		);
	}



}
