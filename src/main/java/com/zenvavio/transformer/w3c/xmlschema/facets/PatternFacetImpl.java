/*
 * Holds one pattern facet: the pattern text is compiled as an XML Schema regular expression at
 * construction, and setMatchMode may recompile it as a Java regular expression unless the mode is
 * XML Schema or the pattern uses an escape listed in DISALLOWED. A compile failure is stored as a
 * message, which isValid and getValidationMessage read. Lexical values are checked against
 * whichever regex was compiled last.
 */
package com.zenvavio.transformer.w3c.xmlschema.facets;

import com.ellaria.translator.regex.TranslatorRegex;
import com.ellaria.translator.regex.TranslatorRegexException;
import com.zenvavio.validation.ValidatedValue;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;
import com.zenvavio.w3c.xmlschema.SchemaValidityFailure;

public class PatternFacetImpl implements ConstrainingFacet, ValidatedValue {
    private static final String PATTERN_FACET = "pattern";
    protected String constraint;
    protected TranslatorRegex regex;
    protected String errorString = null;

    // re mode types
    public static final String MODE_JAVA = "Java";
    public static final String MODE_XML_SCHEMA = "XML Schema";

    /**
     * Letters whose backslash escapes keep the pattern on the XML Schema regex; for example a\d+
     * contains \d, so setMatchMode leaves it alone.
     */
    private static final String DISALLOWED = "sSiIcCdDwW";

    public PatternFacetImpl(String regex) {
        constraint = regex;
        init();
    }

    /**
     * On failure regex keeps whatever value it had, and only errorString changes.
     */
    protected void init() {
        try {
            regex = TranslatorRegex.xmlRegex(constraint);
            errorString = null;
        } catch (TranslatorRegexException e) {
            errorString = constraint + " is not a valid regular expression";
        }
    }

    // returns true if pattern contains \[sSiIcCdDwW]
    private boolean containsDisallowedPattern(String constraint) {
        int idx = 0;
        // Each hit moves idx past the backslash and the escaped character, so an escaped backslash
        // followed by s is read as \\ then a plain s, not as \s.
        while ((idx = constraint.indexOf('\\', idx)) >= 0) {
            char ch;
            // A trailing backslash has no character after it, so charAt throws and the pattern
            // counts as having no disallowed escape.
            try {
                ch = constraint.charAt(++idx);
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
            if (DISALLOWED.indexOf(ch) >= 0) {
                return true;
            }
            idx += 1;
        }
        return false;
    }

    public void setMatchMode(String modeProperty) {
        // Any mode other than the XML Schema string switches to Java compilation, unless a
        // disallowed escape is present.
        if (MODE_XML_SCHEMA.equals(modeProperty) || containsDisallowedPattern(constraint)) {
            return;
        }
        try {
            regex = TranslatorRegex.javaRegex(constraint);
            errorString = null;
        } catch (TranslatorRegexException ignore) {
            errorString = constraint + " is not a valid Java regular expression";
        }
    }

    public String toString() {
        return constraint;
    }

    public String getFacetName() {
        return PATTERN_FACET;
    }

    public Object getFacetValue() {
        return constraint;
    }

    public boolean facetIsFixed() {
        return false;
    }

    public boolean facetAppliesToLexicalValues() {
        return true;
    }

    public SchemaValidityFailure validateValue(Object value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null for a match, otherwise a cvc-pattern-valid failure that names both the value
     * and the pattern.
     */
    public synchronized SchemaValidityFailure validateLexicalValue(String lexicalValue) {
        boolean passed = validateLexVal(lexicalValue);
        if (passed) {
            return null;
        } else {
            return new SchemaValidityFailure("cvc-pattern-valid",
                "Value '" + lexicalValue + "' does not match specified pattern: " + constraint);
        }
    }

    protected boolean validateLexVal(String lexicalValue) {
        // Subclasses can override this test; validateLexicalValue only turns its boolean into a
        // failure or null.
        boolean passed = regex.matchesExactly(lexicalValue);
        return passed;
    }

    public boolean isValid() {
        return errorString == null;
    }

    public String getValidationMessage() {
        return errorString;
    }

    public boolean canRestrict(ConstrainingFacet baseFacet) {
        throw new UnsupportedOperationException();
    }

    /**
     * Equality and hash use only the pattern text, so two facets with the same pattern are equal
     * even if setMatchMode compiled them differently.
     */
    public int hashCode() {
        return constraint.hashCode();
    }

    public boolean equals(Object obj) {
        if (obj instanceof PatternFacetImpl) {
            PatternFacetImpl other = (PatternFacetImpl) obj;
            return other.constraint.equals(constraint);
        }
        return false;
    }
}
