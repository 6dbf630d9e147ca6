package com.zenvavio.transformer.tbeans.testers;

/**
 * The WrongNumberInputsException class is an InvalidInputDataException
 * thrown to indicate a wrong number of input data-sets.
 */
public class WrongNumberInputsException extends InvalidInputDataException {
    /**
     * The message should describe how the number of data-sets was wrong.
     */
    public WrongNumberInputsException(String message) {
        super(message);
    }
}
