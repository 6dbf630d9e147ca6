/*
 * Defines encrypting a password's characters to a string and decrypting back, with one shared
 * TRACE_ENCRYPTOR instance taken from JasyptPasswordEncryptor's global encryptor.
 */
package com.zenvavio.database;

public interface IPasswordEncryptor
{
    public static final IPasswordEncryptor TRACE_ENCRYPTOR = JasyptPasswordEncryptor.getGlobalEncryptor();

    String encrypt(char[] unencrypted) throws EncryptionException;

    char[] decrypt(String encrypted) throws EncryptionException;

    boolean compareEncrypted(String encryptedA, String encryptedB) throws EncryptionException;
}
