package com.ellaria.translator.json.parserresult;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellaria.translator.json.JacksonJSONParser;

import org.junit.jupiter.api.Test;

class JSONParserResultListTest {

    @Test
    void arraysAreEquivalentOnlyWhenTheirElementsAre() throws Exception {
        JSONParserResult a = parse("[1, \"x\"]");

        assertTrue(a.equivalent(parse("  [1,\"x\"]")));
        assertFalse(a.equivalent(parse("[1, \"y\"]")));
    }

    private static JSONParserResult parse(String json) throws Exception {
        return (JSONParserResult) JacksonJSONParser.callJacksonParser(json, new JSONParserResultFactory());
    }
}
