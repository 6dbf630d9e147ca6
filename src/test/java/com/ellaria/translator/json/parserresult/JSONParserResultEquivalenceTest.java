/*
 * Checks JSONParserResult.equivalent on results built by the Jackson parser with a
 * JSONParserResultFactory. Extra whitespace and object key order do not affect equivalence, but a
 * changed value or a renamed key does.
 */
package com.ellaria.translator.json.parserresult;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellaria.translator.json.JacksonJSONParser;

import org.junit.jupiter.api.Test;

/** Parsed JSON arrays and objects are equivalent only when their values are. */
class JSONParserResultEquivalenceTest {

    @Test
    void arraysAreEquivalentOnlyWhenTheirElementsAre() throws Exception {
        JSONParserResult a = parse("[1, \"x\"]");

        assertTrue(a.equivalent(parse("  [1,\"x\"]")));
        assertFalse(a.equivalent(parse("[1, \"y\"]")));
    }

    @Test
    void objectsAreEquivalentOnlyWhenTheirKeysAndValuesAre() throws Exception {
        JSONParserResult a = parse("{\"id\": 1, \"name\": \"x\"}");

        // Same pairs in the other key order, so equivalence ignores key order.
        assertTrue(a.equivalent(parse("{\"name\":\"x\",\"id\":1}")));
        assertFalse(a.equivalent(parse("{\"id\": 1, \"name\": \"y\"}")));
        // Same value under a different key, so keys are compared as well as values.
        assertFalse(a.equivalent(parse("{\"id\": 1, \"label\": \"x\"}")));
    }

    private static JSONParserResult parse(String json) throws Exception {
        // The cast relies on the factory producing a JSONParserResult for the parsed text.
        return (JSONParserResult) JacksonJSONParser.callJacksonParser(json, new JSONParserResultFactory());
    }
}
