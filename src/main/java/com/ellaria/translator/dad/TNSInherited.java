/*
 * Enumerates the two labels that mark a namespace as inherited, and converts between each label
 * and its constant.
 */
package com.ellaria.translator.dad;

import java.util.Arrays;

public enum TNSInherited {
    TRANSFORMER_TNS_INHERITED("Transformer_InheritedNamespace"), TRANSLATOR_TNS_INHERITED("Translator_InheritedNamespace");

    private final String namespace;

    TNSInherited(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Exact, case-sensitive comparison; a null argument returns false.
     */
    public static boolean exists(String namespace) {
        return Arrays.stream(values()).anyMatch(t -> t.namespace.equals(namespace));
    }

    /**
     * Unknown or null labels raise IllegalArgumentException.
     */
    public static TNSInherited valueOfNamespace(String d_ns) {
        return Arrays.stream(values()).filter(t -> t.namespace.equals(d_ns)).findAny().orElseThrow(() -> new IllegalArgumentException("Namespace " + d_ns + " is not part of the TNSInherited group"));
    }

    /**
     * Returns the label that valueOfNamespace accepts.
     */
    public String toString() {
        return namespace;
    }
}
