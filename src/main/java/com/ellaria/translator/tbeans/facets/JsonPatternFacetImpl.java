/*
 * A pattern facet that compiles its constraint with the translator's own regex engine instead of
 * the inherited one. A value is accepted when the pattern occurs anywhere in it, rather than only
 * when it matches the whole value.
 */
package com.ellaria.translator.tbeans.facets;

import com.ellaria.translator.regex.TranslatorRegex;
import com.ellaria.translator.regex.TranslatorRegexException;
import com.zenvavio.transformer.w3c.xmlschema.facets.PatternFacetImpl;

public class JsonPatternFacetImpl extends PatternFacetImpl {
    public JsonPatternFacetImpl(String value) {
        super(value);
    }

    @Override
    protected void init() {
        try {
            this.regex = TranslatorRegex.javaRegex(this.constraint);
            this.errorString = null;
        } catch (TranslatorRegexException e) {

            // A compile failure is recorded in errorString, with the engine's message appended
            // when there is one, instead of being thrown.
            this.errorString = this.constraint + " is not a valid regular expression";
            if (e.getMessage() != null) this.errorString += ": " + e.getMessage();
        }

    }

    /**
     * The match mode is ignored, so validateLexVal always tests for containment.
     */
    @Override
    public void setMatchMode(String matchMode) {}

    @Override
    protected boolean validateLexVal(String lexicalValue) {
        return this.regex.containsMatch(lexicalValue);
    }
}
