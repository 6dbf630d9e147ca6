/*
 * A JSONParserResultString built from a string alone, through the parent's one-argument
 * constructor.
 */
package com.ellaria.translator.json.parserresult;

public class JSONParserResultSimulatedString extends JSONParserResultString {

	public JSONParserResultSimulatedString(String string) {
		super(string);
	}
}
