package com.zenvavio.transformer.util;

/**
  Thrown when a string is used as a key in an attempt to access a NestedMap or some-such, and the key is not valid according to the rules.
 */

public class InvalidKeyException extends NestedMapException
{
    /**
     * The constructor is package-private, so only this package can throw this exception.
     */
    InvalidKeyException(String text)
    {
        super("Invalid key - " + text);
    }
}
