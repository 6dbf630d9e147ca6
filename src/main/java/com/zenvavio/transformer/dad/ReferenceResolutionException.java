package com.zenvavio.transformer.dad;

/**
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
public class ReferenceResolutionException extends Exception {

    public ReferenceResolutionException(String message) {
      super(message);
    }

}
