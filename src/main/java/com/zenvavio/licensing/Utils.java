/*
 * Static helpers for licensing: they build JCA Signature objects for signing and verifying, parse
 * keys and certificates from Base64 text, turn manifest Attributes into deterministic bytes, read
 * and write small text files, and derive host values. Algorithm names, formats, separators and
 * fallbacks come from DataValidationException.L calls. JCA and decoding failures are rethrown as
 * InternalException.
 */
package com.zenvavio.licensing;

import com.zenvavio.util.Base64Encoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.stream.Collectors;

public class Utils
{

    public static final String RANDOM_ALGORITHM;
    public static final String KEY_ALGORITHM;
    // Stored values that are currently not used by this class.
    private static final String STORED_VALUE_1;
    private static final String STORED_VALUE_2;
    private static final String STORED_VALUE_3;
    private static final String STORED_VALUE_4;

    /**
     * Runs once at class load; if a DataValidationException.L call throws here, Utils fails to
     * initialize and cannot be used afterwards.
     */
    static
    {
        KEY_ALGORITHM = DataValidationException.L("");
        RANDOM_ALGORITHM = DataValidationException.L("");
        STORED_VALUE_1 = DataValidationException.L("");
        STORED_VALUE_2 = DataValidationException.L("");
        STORED_VALUE_3 = DataValidationException.L("");
        STORED_VALUE_4 = DataValidationException.L("");
    }

    /**
     * Returns a new Signature that is not yet initialized, so the caller must call initSign or
     * initVerify before update.
     */
    public static Signature L()
            throws InternalException
    {
        try
        {
            return Signature.getInstance(DataValidationException.L(""));
        } catch (NoSuchAlgorithmException e)
        {
            throw new InternalException(e);
        }
    }

    /**
     * Parses the decoded bytes as one certificate; the cast relies on the factory producing X.509
     * certificates.
     */
    public static X509Certificate initCertificateFromString(String certificate)
            throws InternalException
    {
        try
        {
            return (X509Certificate) createCertificateFactory().generateCertificate(
                    new ByteArrayInputStream(Base64Encoder.decode(certificate)));
        } catch (Base64Encoder.DecodingException | CertificateException e)
        {
            throw new InternalException(e);
        }
    }

    private Utils()
    {

    }

    /**
     * Returns a Signature already initialized with pk and fed the signed bytes, so the caller only
     * calls verify(signatureBytes); verify resets it to the state after initVerify, so a second
     * check must feed the data again.
     */
    public static Signature L(PublicKey pk, byte[] signed)
            throws InternalException
    {
        Signature sig;
        try
        {
            sig = Signature.getInstance(DataValidationException.L(""));
            sig.initVerify(pk);
            sig.update(signed);
            return sig;
        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException e)
        {
            throw new InternalException(e);
        }
    }

    public static String readFileAsString(String path)
            throws IOException
    {
        return readFileAsString(new File(path));
    }

    public static String readFileAsString(File file)
            throws IOException
    {
        StringBuilder contents = new StringBuilder();
        try (BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = input.readLine()) != null)
            {
                // readLine drops line terminators and none are added back, so a file holding a,
                // newline, b yields "ab".
                contents.append(line);
            }
        }
        return contents.toString();
    }

    // Entries are sorted by key so that equal attributes always produce the same bytes
    public static byte[] orderedBytes(Attributes attrs)
    {
        // Each entry becomes key, a separator, value and a terminator, and entries are joined with
        // nothing between them; keys are ordered by case-sensitive String comparison, so "B" sorts
        // before "a".
        return attrs.entrySet().stream().sorted(Map.Entry.comparingByKey(Comparator.comparing(Object::toString))).map((entry) -> entry.getKey() + DataValidationException.L("") + entry.getValue() + DataValidationException.L("")).collect(Collectors.joining()).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns a Signature initialized for signing with pk and a SecureRandom, already fed the
     * unsigned bytes, so only sign() remains for the caller.
     */
    public static Signature makeSigner(final PrivateKey pk, final byte[] unsigned)
            throws InternalException
    {
        final Signature sig;
        try
        {
            sig = Signature.getInstance(DataValidationException.L(""));
            sig.initSign(pk, SecureRandom.getInstance(DataValidationException.L("")));
            sig.update(unsigned);
            return sig;
        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException e)
        {
            throw new InternalException(e);
        }

    }

    /**
     * Overwrites the file with the key's encoded form as one line of standard Base64 with no
     * trailing newline, the alphabet initPublicKeyFromString decodes.
     */
    public static void writeKeyToFile(final Key k, final String filePath)
            throws IOException
    {
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8)))
        {
            writer.append(Base64.getEncoder().encodeToString(k.getEncoded()));
        }
    }

    /**
     * Encodes with the platform default charset, whereas readFileAsString decodes UTF-8.
     */
    public static void saveStringToFile(File f, String s)
            throws IOException
    {
        try (RandomAccessFile out = new RandomAccessFile(f, DataValidationException.L("")))
        {
            out.seek(0);
            byte[] raw = s.getBytes(Charset.defaultCharset());
            out.write(raw);
            // Truncating after the write removes older, longer content: 3 bytes written over a
            // 10-byte file leave a 3-byte file.
            out.setLength(raw.length);
        }
    }

    public static String getLocalHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e)
        {
            return DataValidationException.L("");
        }
    }

    // Falls back to a fixed value when the attribute of the root file store can't be read
    public static String getRootFileStoreId()
    {
        String ret;
        try (FileSystem fs = FileSystems.getDefault())
        {
            final Path root = fs.getPath(fs.getSeparator());

            final Integer attributeValue = (Integer) Files.getFileStore(root)
                    .getAttribute(DataValidationException.L(""));
            final String formatted = String.format(DataValidationException.L(""),
                    Integer.toHexString(attributeValue.intValue()));
            // Splits after the fourth character and inserts a separator, e.g. 12345678 becomes
            // 1234, separator, 5678; shorter text throws StringIndexOutOfBoundsException, which
            // this catch does not cover.
            ret = formatted.substring(0, 4) + DataValidationException.L("")
                    + formatted.substring(4);
        } catch (UnsupportedOperationException | IOException ex)
        {
            ret = DataValidationException.L("");
        }
        return ret;
    }

    public static PrivateKey initPrivateKeyFromString(String privateKey)
            throws InternalException
    {
        try
        {
            return createKeyFactory().generatePrivate(
                    new PKCS8EncodedKeySpec(Base64Encoder.decode(privateKey)));
        } catch (Base64Encoder.DecodingException | InvalidKeySpecException e)
        {
            throw new InternalException(e);
        }
    }

    /**
     * String.hashCode is fixed by the Java spec, so equal property values give equal results
     * across runs; a negative hash prints as eight hex digits, e.g. -1 gives ffffffff.
     */
    public static String getSystemPropertyHash()
    {
        return Integer.toHexString(
                System.getProperty(DataValidationException.L(""))
                        .hashCode());
    }

    /**
     * java.util.Base64 reports malformed text as IllegalArgumentException, hence this catch
     * differs from the private-key path; the bytes must be an X.509 SubjectPublicKeyInfo encoding.
     */
    public static PublicKey initPublicKeyFromString(String publicKey)
            throws InternalException
    {
        try
        {
            return createKeyFactory().generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        } catch (IllegalArgumentException | InvalidKeySpecException e)
        {
            throw new InternalException(e);
        }
    }

    /**
     * A new KeyFactory is created per call; both key parsers use it, so public and private keys
     * must share its one algorithm.
     */
    private static KeyFactory createKeyFactory()
            throws InternalException
    {
        try
        {
            return KeyFactory.getInstance(DataValidationException.L(""));
        } catch (NoSuchAlgorithmException e)
        {
            throw new InternalException(e);
        }
    }

    private static CertificateFactory createCertificateFactory()
            throws InternalException
    {
        try
        {
            return CertificateFactory.getInstance(DataValidationException.L(""));
        } catch (CertificateException e)
        {
            throw new InternalException(e);
        }
    }
}
