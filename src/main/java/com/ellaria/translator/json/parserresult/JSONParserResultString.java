/*
 * Wraps a string value produced by the JSON parser together with the start and end locations it
 * was read from. getString, getObject and toString all return the same held string. Equivalence
 * compares only the text, so the locations play no part.
 */
package com.ellaria.translator.json.parserresult;

import com.ellaria.translator.json.JSONResultFactory;

import java.util.Objects;

public class JSONParserResultString extends JSONParserResultPrimitive<String> implements JSONResultFactory.StringProvider {
    /**
     * Shared result holding a null string and unknown locations; it is equivalent to any other
     * string result holding null, because Objects.equals treats two nulls as equal.
     */
    public static final JSONParserResultString ABSENT_RESULT = new JSONParserResultString(null);

    private final String theString;

    public JSONParserResultString(String string) {
        super(JSONParserResultLocation.UNKNOWN_LOCATION, JSONParserResultLocation.UNKNOWN_LOCATION);

        this.theString = string;
    }


    public JSONParserResultString(String string, JSONParserResultLocation start, JSONParserResultLocation end) {
        super(start, end);

        this.theString = string;
    }

    @Override
    public String getString() {
        return this.theString;
    }
    @Override
    public String getObject() {
        return this.theString;
    }

    @Override
    public String toString() {
        return this.theString;
    }

    @Override
    public boolean equivalent(JSONParserResult o) {
        // Locations are ignored, so the same text parsed at two different positions counts as
        // equivalent.
        return o instanceof JSONParserResultString
                && Objects.equals(theString, ((JSONParserResultString)o).getString());
    }

    @Override
    public JSONParserResultString getDeepCopy() {
        // The copy keeps the same text and the same start and end locations as this result.
        return new JSONParserResultString(theString, getStart(), getEnd());
    }


}
