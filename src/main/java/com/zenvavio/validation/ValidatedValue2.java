package com.zenvavio.validation;

/**
 * <p>
 *  This provides an extension to ValidatedValue which enables the impelmenting
 *  Class to provide a shorter validation message - such as a String suitable 
 *  for display in a heading
 * </p>
 * 
 *
 */

public interface ValidatedValue2 extends ValidatedValue {
    
    /**
     * Shorter form of getValidationMessage, suitable for a heading.
     */
    public String getShortValidationMessage();

}
