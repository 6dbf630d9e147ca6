package com.zenvavio.validation;

/**
 * <p>
 *  By Implementing this interface, a class can be made to indicate whether its own validity or integrity.  
 * </p>
 * <p>
 *   In the event of validation failure, it should be possible for the Class implementing it to generate a 
 *   Descriptive Message text as to the reason for validation failure 
 * </p>
 *
 */
public interface ValidatedValue {
    
    /**
     * Placeholder text that StringValidation.isSpecified treats as not specified.
     */
    public static final String PLEASE_SPECIFY = "- Please Specify -";
      
    public boolean isValid();
    
    /**
     * Describes why isValid returned false.
     */
    public String  getValidationMessage();
}
