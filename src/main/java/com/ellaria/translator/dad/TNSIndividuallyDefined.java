/*
 * Enumerates the two labels that mark a namespace as defined per message, and converts between
 * each label and its constant.
 */
package com.ellaria.translator.dad;

import java.util.Arrays;

public enum TNSIndividuallyDefined {
    TRANSFORMER_TNS_INDIVIDUALLY_DEFINED("Transformer_NamespaceDefinedByMessage"), TRANSLATOR_TNS_INDIVIDUALLY_DEFINED("Translator_NamespaceDefinedByMessage");

    private final String namespace;

    TNSIndividuallyDefined(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Matching is exact and case-sensitive, and a null argument matches nothing.
     */
    public static boolean exists(String namespace) {
        return Arrays.stream(values()).anyMatch(t -> t.namespace.equals(namespace));
    }

    /**
     * Throws IllegalArgumentException for any label that is not listed, including null.
     */
    public static TNSIndividuallyDefined valueOfNamespace(String d_ns) {
        return Arrays.stream(values()).filter(t -> t.namespace.equals(d_ns)).findAny().orElseThrow(() -> new IllegalArgumentException("Namespace " + d_ns + " is not part of the TNSIndividuallyDefined group"));
    }

    /**
     * Returns the label, so valueOfNamespace(c.toString()) yields c.
     */
    public String toString() {
        return namespace;
    }
}
