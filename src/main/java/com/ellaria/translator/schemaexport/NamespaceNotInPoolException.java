package com.ellaria.translator.schemaexport;

/**
 * Exception is thrown when unable to find a namespace from existing message pools
 *
 */
public class NamespaceNotInPoolException extends RuntimeException{
    /**
     * Unchecked, so callers need not declare it.
     */
    public NamespaceNotInPoolException(String error){
        super(error);
    }
}
