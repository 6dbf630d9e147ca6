/*
 * Implements IPasswordEncryptor by handing strings to a jasypt StandardPBEStringEncryptor. That
 * encryptor is configured once with a fixed password and the PBEWithMD5AndDES algorithm. A single
 * static instance is built when the class loads and shared through getGlobalEncryptor. Each method
 * wraps any failure from jasypt in EncryptionException.
 */
package com.zenvavio.database;

import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * Delegates password encryption/decryption to the org.jasypt library. Use it through
 * {@link IPasswordEncryptor#TRACE_ENCRYPTOR}.
 */
class JasyptPasswordEncryptor implements IPasswordEncryptor
{
    // This needs to be initialized before the TRACE_ENCRYPTOR
    private static final char[] TRACE_ADDRESS_CHARS = new char[] { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y' };
    /**
     * The constructor reads the key characters, so this instance can only be built after that
     * array has been assigned.
     */
    private static final IPasswordEncryptor TRACE_ENCRYPTOR = new JasyptPasswordEncryptor();

    private final StringEncryptor _encyptor;

    /**
     * Gets the shared global encryptor.
     */
    public static IPasswordEncryptor getGlobalEncryptor()
    {
        return TRACE_ENCRYPTOR;
    }

    /**
     * The algorithm and password are set before the encryptor is stored, and nothing changes them
     * afterwards.
     */
    JasyptPasswordEncryptor()
    {
        StandardPBEStringEncryptor spbese = new StandardPBEStringEncryptor();
        spbese.setPassword(new String(TRACE_ADDRESS_CHARS));
        spbese.setAlgorithm("PBEWithMD5AndDES");
        _encyptor = spbese;
    }

    @Override
    public String encrypt(char[] unencrypted) throws EncryptionException
    {
        try
        {
            return _encyptor.encrypt(new String(unencrypted));
        }
        catch (Exception e)
        {
            throw new EncryptionException(e);
        }
    }

    @Override
    public char[] decrypt(String encrypted) throws EncryptionException
    {
        try
        {
            String dec = _encyptor.decrypt(encrypted);
            // A null decryption result comes back as an empty array rather than null.
            if (dec == null)
            {
                return new char[0];
            }
            return dec.toCharArray();
        }
        catch (Exception e)
        {
            throw new EncryptionException(e);
        }
    }

    @Override
    public boolean compareEncrypted(String encryptedA, String encryptedB) throws EncryptionException
    {
        String decA;
        String decB;

        try
        {
            decA = _encyptor.decrypt(encryptedA);
            decB = _encyptor.decrypt(encryptedB);

            if (decA == null || decB == null)
            {
                return decA == null && decB == null;
            }
            return decA.equals(decB);
        }
        catch (Exception e)
        {
            throw new EncryptionException(e);
        }
    }
}
