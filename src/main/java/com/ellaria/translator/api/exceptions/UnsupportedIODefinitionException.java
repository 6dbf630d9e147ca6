/*
 * Checked exception with a fixed message, thrown by TranslatorIOSpecification.getIODefinition when
 * no reference is set.
 */
package com.ellaria.translator.api.exceptions;

public class UnsupportedIODefinitionException extends Exception {
    public UnsupportedIODefinitionException() {
        super("The IO Definition is not yet supported in the MVT API");
    }
}
