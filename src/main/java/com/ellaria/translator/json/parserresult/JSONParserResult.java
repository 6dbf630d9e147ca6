/*
 * Parsed JSON node with a source span, value comparison and deep copy.
 */
package com.ellaria.translator.json.parserresult;

public interface JSONParserResult {

	JSONParserResultLocation getStart();
	JSONParserResultLocation getEnd();

	boolean equivalent(JSONParserResult o);

	JSONParserResult getDeepCopy();

}
