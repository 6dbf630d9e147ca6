package com.zenvavio.database;

/**
 * Thrown by an {@link IPasswordEncryptor} when a password cannot be encrypted, decrypted or
 * compared. The failure of the underlying library is kept as the cause.
 */
public class EncryptionException extends Exception
{
    public EncryptionException(Throwable cause)
    {
        // The message becomes the cause's toString.
        super(cause);
    }
}
