/*
 * Lists output formats keyed by display labels, with separate entries for formatted, unformatted
 * and prefix-free XML.
 */
package com.ellaria.translator.tbeans;

import java.util.Arrays;

public enum OutputFormat {

    RAW                    (                "Raw"),
    JSON                   (               "JSON"),
    JSON_UNFORMATTED       (  "JSON (Unformatted)"),
    /**
     * Its label is plain XML, so valueOfFormat("XML") returns PRETTY_XML even though no constant
     * is named XML.
     */
    PRETTY_XML             (               "XML"),
    UNFORMATTED_XML        (  "XML (Unformatted)"),
    XML_FORMATTED_NO_PREFIX(   "XML (Formatted, No prefix)"),
    XML_UNFORMATTED_NO_PREFIX("XML (Unformatted, No prefix)"),
    INTERNAL               (  "Internal Test Format"),
    UNDECLARED_XML         (  "Undeclared XML");

    private final String representation;

    OutputFormat(final String representation) {
        this.representation = representation;
    }
    public final String getRepresentation() {
        return this.representation;
    }

    /**
     * Exact, case-sensitive label match. All labels are distinct, so at most one constant matches,
     * and unknown or null input gives null.
     */
    public static OutputFormat valueOfFormat(final String format) {
        return Arrays.stream(OutputFormat.values())
                .filter(of -> of.getRepresentation().equals(format) )
                .findFirst()
                .orElse(null);
    }

}
