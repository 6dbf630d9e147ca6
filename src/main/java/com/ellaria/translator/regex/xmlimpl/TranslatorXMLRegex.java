/*
 * Wraps a Xerces RegularExpression compiled with the X option, which matches whole strings only.
 * Compile errors surface as TranslatorRegexException carrying the underlying message.
 */
package com.ellaria.translator.regex.xmlimpl;

import com.ellaria.translator.regex.TranslatorRegex;
import com.ellaria.translator.regex.TranslatorRegexException;

import org.apache.xerces.impl.xpath.regex.RegularExpression;

public class TranslatorXMLRegex implements TranslatorRegex {

    private final RegularExpression regularExpression;

    public TranslatorXMLRegex(final String pattern) {
        try {
            this.regularExpression = new RegularExpression(pattern, "X");
        } catch (final Exception e) {
            throw new TranslatorRegexException(e.getMessage(), e);
        }
    }

    @Override
    public boolean matchesExactly(final String candidate) {
        return this.regularExpression.matches(candidate);
    }

    @Override
    public boolean containsMatch(final String candidate) {
        // Always throws, so callers must use matchesExactly here. TranslatorJavaRegex is the
        // variant to use for partial searches.
        throw new TranslatorRegexException(
                "Partial match is not supported for XML regex patterns as they always implicitly match the whole text only.");
    }
}
