package com.zenvavio.licensing;

import com.ellaria.translator.earmarking.EarmarkingDisabledException;
import com.ellaria.translator.licensing.enums.PropertyName;
import com.zenvavio.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.UTFDataFormatException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignedObject;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A wrapper of the java.util.Properties class, adding the possibility of to be signed
 * and signature verification
 *
 */
public abstract class SignableProperties {

    static final String MARKER = DataValidationException.L("");
    private static final String UNUSED_MARKER = EarmarkingDisabledException.L("");

    public static final String ERR_NOT_SIGNED = DataValidationException.L("");
    public static final String ERR_ALREADY_SIGNED = EarmarkingDisabledException.L("");
    public static final String ERR_MISSING_MANDATORY = DataValidationException.L("");
    public static final String ERR_SIG_INVALID = EarmarkingDisabledException.L("");
    public static final String ERR_INVALID_DATA = DataValidationException.L("");
    public static final String ERR_DATE_FORMAT = EarmarkingDisabledException.L("");

    protected Properties props;
    private String comment;
    private String signature = null;

    /**
     * Creates a new instance with empty properties.
     */
    protected SignableProperties() {
        props = new Properties();
    }

    /**
     * Creates a SignableProperties instance from raw binary data and checks its signature.
     * If tampered, this method will throw a DataValidationException
     *
     * @param bytes the bytes to load
     * @param pub   the public key used to verify the signature
     * @throws DataValidationException if the signature is not valid or the data corrupted
     * @throws InternalException       for internal errors during the process of
     *                                 reading the data
     */
    protected SignableProperties(byte[] bytes, PublicKey pub) throws DataValidationException, InternalException {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            ObjectInputStream oin = new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!SignedObject.class.getName().equals(name) && !byte[].class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in signed data");
                    }
                    return super.resolveClass(desc);
                }
            };

            SignedObject signedObject = (SignedObject) oin.readObject();

            if (signedObject.verify(pub, Utils.L())) {
                // If the verification of the public key is ok, then it is safe to cast
                // to java.util.Properties
                props = (Properties) signedObject.getObject();
            } else {
                throw new DataValidationException(ERR_INVALID_DATA);
            }
        } catch (UTFDataFormatException e) {
            throw new DataValidationException(EarmarkingDisabledException.L(""));
        } catch (IOException | SignatureException | InvalidKeyException | ClassNotFoundException e) {
            throw new InternalException(e);
        }
    }

    /**
     * Creates a SignableProperties instance from XML and checks its signature.
     *
     * @param xml the text data to load
     * @param pub the public key used to verify this file
     * @throws DataValidationException if the signature is not valid or the XML corrupted
     * @throws InternalException       for internal errors during the process of
     *                                 reading the file
     */
    protected SignableProperties(String xml, PublicKey pub) throws DataValidationException, InternalException {
        this(loadProperties(xml), pub);
    }

    /**
     * Creates a SignableProperties instance from a XML java properties file and checks its signature.
     *
     * @param props the base of the properties to build this instance upon
     * @param pub   the public key used to verify this file
     * @throws DataValidationException if the signature is missing or not valid
     * @throws InternalException       for internal errors during the process of
     *                                 reading the file
     */
    protected SignableProperties(Properties props, PublicKey pub) throws DataValidationException, InternalException {
        this.props = props;

        try {
            signature = this.props.getProperty(MARKER);
            if (signature == null) {
                throw new DataValidationException(EarmarkingDisabledException.L(""));
            }

            // Decode signature
            byte[] v = Base64.getDecoder().decode(signature);
            // Remove signature
            this.props.remove(MARKER);
            // Get canonical bytes of the remaining properties
            byte[] canonicalBytes = canonicalBytes();

            // Verify signature
            Signature signer = Utils.L(pub, canonicalBytes);
            if (!signer.verify(v)) {
                throw new DataValidationException(ERR_SIG_INVALID);
            }

        } catch (SignatureException | ArrayIndexOutOfBoundsException e) {
            throw new InternalException(e);
        }
    }

    /**
     * @return A comment that can be set via the setComment(String) method.
     */
    public String getComment() {
        return comment;
    }

    /**
     * Assigns a comment.
     *
     * @param comment the comment to be added to the XML
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Saves the document to disk with the signature it was loaded with.
     * Be aware that the file will be overwritten if it already exists.
     *
     * @param file file to store the data
     * @throws IOException             for standard file errors
     * @throws DataValidationException if there is no signature or the document is not correct
     * @throws InternalException       for library issues
     */
    public void saveOriginalDocumentFile(File file) throws IOException, DataValidationException, InternalException {
        String s = getOriginalXML();
        Utils.saveStringToFile(file, s);
    }

    /**
     * Saves the document to disk as signed XML. Be aware that the file will be
     * overwritten if it already exists.
     *
     * @param file  file to store the data
     * @param priv private key to sign the contents of the file
     * @throws IOException             for standard file errors
     * @throws DataValidationException if the generated document is invalid
     * @throws InternalException       for library issues
     */
    public void saveSignedDocumentFile(File file,
                                       PrivateKey priv) throws IOException, DataValidationException, InternalException {
        String s = asSignedXML(priv);
        Utils.saveStringToFile(file, s);
    }

    /**
     * @return the XML document contents, including the signature the document was loaded with
     * @throws DataValidationException if there is no signature
     * @throws InternalException       if there is an internal error in the XML generation
     */
    public String getOriginalXML() throws DataValidationException, InternalException {
        if (signature == null) {
            throw new DataValidationException(ERR_NOT_SIGNED);
        }
        return toXml(withSignatureProperty(signature));
    }

    /**
     * Provides the signed XML.
     *
     * @param priv private key to use for signing
     * @return the properties as XML plus the signature
     * @throws DataValidationException if the properties aren't correct
     * @throws InternalException       for library issues (such as wrong libraries used)
     */
    public String asSignedXML(PrivateKey priv) throws DataValidationException, InternalException {
        return toXml(signedProperties(priv));
    }

    /**
     * Returns the properties serialized as a signed object.
     *
     * @param priv the private key
     * @return the raw binary contents
     *
     * @throws DataValidationException if mandatory properties are missing
     * @throws InternalException       for library issues (such as wrong libraries used)
     */
    public final byte[] asSignedBinary(PrivateKey priv) throws DataValidationException, InternalException {
        try {
            // Check if the object is filled properly
            checkMandatoryProperties();

            // Create and sign the object
            SignedObject so = new SignedObject(props, priv, Utils.L());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream oout = new ObjectOutputStream(out);

            // Get the object serialization
            oout.writeObject(so);
            oout.flush();

            return out.toByteArray();
        } catch (IOException | SignatureException | InvalidKeyException e) {
            throw new InternalException(e);
        }
    }

    /**
     * @return the number of properties
     */
    public int getPropertyCount() {
        return props.size();
    }

    /**
     * Checks whether a property is set.
     *
     * @param property The {@link PropertyName} which can either exist in props or not.
     * @return true if the properties list contains this propertyName
     */
    public boolean hasProperty(PropertyName property) {
        return props.containsKey(property.toString());
    }

    /**
     * Returns a copy of the properties with the given signature added.
     *
     * @param s the signature to add
     * @return the property set, including the signature
     * @throws DataValidationException if the mandatory properties are missing or the properties
     *                                 already contain the signature property
     */
    private Properties withSignatureProperty(String s) throws DataValidationException {
        checkMandatoryProperties();
        if (props.containsKey(EarmarkingDisabledException.L(""))) {
            throw new DataValidationException(DataValidationException.L(""));
        }
        Properties props2 = new Properties();
        props2.putAll(props);
        props2.setProperty(EarmarkingDisabledException.L(""), s);
        return props2;
    }

    /**
     * Returns a Properties structure with a signature property. The signature is computed over the
     * sorted canonical form of the properties.
     *
     * @param priv private key to use for signing
     * @return the property set, including the signature
     * @throws DataValidationException if the mandatory properties are missing or the signature
     *                                 property is already present
     * @throws InternalException       if there was an error by the signing methods
     */
    private Properties signedProperties(PrivateKey priv) throws DataValidationException, InternalException {
        try {
            // We need to sign the canonical string
            byte[] content = canonicalBytes();
            // Sign the content
            Signature signer = Utils.makeSigner(priv, content);
            byte[] signedBytes = signer.sign();

            // Add the signature to a properties structure in a base64 format
            String signature = Base64.getEncoder().encodeToString(signedBytes);
            return withSignatureProperty(signature);
        } catch (SignatureException e) {
            throw new InternalException(e);
        }
    }

    /**
     * Returns a canonical representation of the properties, sorted by name, as used for
     * signing and verification
     *
     * @return a byte representation
     */
    private byte[] canonicalBytes() {
        StringBuilder sb = new StringBuilder();
        List<String> sl = new ArrayList<>(props.stringPropertyNames());
        Collections.sort(sl);
        for (String name : sl) {
            sb.append(name);
            sb.append(DataValidationException.L(""));
            sb.append(props.getProperty(name));
            sb.append(EarmarkingDisabledException.L(""));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Loads a java.util.Properties instance from an XML string.
     *
     * @param xml an XML string representing the contents of a Properties object.
     * @return a java.util.Properties instance that can (and should) be assigned to the props variable in this class
     *
     * @throws DataValidationException if the XML is not valid
     * @throws InternalException       if there was an internal error
     */
    public static Properties loadProperties(String xml) throws DataValidationException, InternalException {
        try {
            Properties props = new Properties();
            props.loadFromXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

            return props;
        } catch (UTFDataFormatException e) {
            throw new DataValidationException(ERR_INVALID_DATA);
        } catch (InvalidPropertiesFormatException e) {
            throw new DataValidationException(EarmarkingDisabledException.L(""));
        } catch (IOException e) {
            throw new InternalException(e);
        }
    }

    /**
     * Returns the XML representation of the given properties.
     *
     * @return the XML representation exported
     * @throws InternalException internal errors writing the properties
     */
    private String toXml(Properties props) throws InternalException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            props.storeToXML(out, comment, EarmarkingDisabledException.L(""));
            return out.toString(DataValidationException.L(""));
        } catch (IOException e) {
            throw new InternalException(e);
        }
    }

    /**
     * Checks if all the mandatory fields are present
     *
     * @throws DataValidationException if there are missing properties
     */
    protected void checkMandatoryProperties() throws DataValidationException {
        // Get the mandatory properties
        Set<PropertyName> mandatorySet = getMandatoryProperties();
        List<String> missing = new ArrayList<>();
        if (mandatorySet != null) {
            for (PropertyName propertyName : mandatorySet) {
                if (props.getProperty(propertyName.toString()) == null) {
                    missing.add(propertyName.toString());
                }
            }
        }

        if (!missing.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(StringUtils.join(missing, EarmarkingDisabledException.L("")));
            String missingStr = sb.toString();
            throw new DataValidationException(DataValidationException.L("") + missingStr);
        }
    }

    /**
     * @return the string value of the property, or null if the property is not set.
     * @param name The name of the property to retrieve.
     */
    protected String getStringProperty(PropertyName name) {
        return props.getProperty(name.toString());
    }

    /**
     *
     * @param name a String representing the parameter name from the properties object that we are trying to assign to.
     * @return the String property assigned to this property name, exactly the same as Properties.getProperty() does.
     */
    public String getStringProperty(String name) {
        return props.getProperty(name);
    }

    /**
     * @return the long value of the property, or -1 if the property does not exist. Use {@link
     * #hasProperty(PropertyName)}
     * for checking for property existence.
     */
    protected long getLongProperty(PropertyName name) {
        String str = props.getProperty(name.toString());
        if (str == null) {
            return -1;
        } else {
            return Long.parseLong(str);
        }
    }

    /**
     * @return the boolean representation of the property{@link Boolean#valueOf}. The names used are indexed by the enum
     * PropertyName
     */
    protected boolean getBooleanProperty(PropertyName name) {
        return Boolean.valueOf(props.getProperty(name.toString()));
    }

    /**
     * @return the int value of the property, or -1 if the property does not exist. Use {@link
     * #hasProperty(PropertyName)}
     * for checking for property existence.
     */
    protected int getIntProperty(PropertyName name) {
        String str = props.getProperty(name.toString());
        if (str == null) {
            return -1;
        } else {
            return Integer.parseInt(str);
        }
    }

    /**
     * @return the Date representation of the property, or null if the property does not exist. Use {@link #hasProperty
     * (PropertyName)} for checking for property existence.
     */
    protected final Date getDateProperty(PropertyName propertyName) throws DataValidationException {
        String strDate = getStringProperty(propertyName);
        if (strDate == null) {
            return null;
        }

        DateFormat df = new SimpleDateFormat(DataValidationException.L("")) {
        };
        try {
            return df.parse(strDate);
        } catch (ParseException e) {
            throw new DataValidationException(DataValidationException.L("") + strDate);
        }
    }

    /**
     * Sets the property to the formatted string value of a date. Null dates are ignored.
     *
     * @param propertyName The name to be associated with the entry in the properties file
     * @param date The date to be converted to a string and stored in the property table.
     */
    protected void setDateProperty(PropertyName propertyName, Date date) {
        if (date == null) {
            return;
        }
        DateFormat df = new SimpleDateFormat(DataValidationException.L("")) {
        };
        setStringProperty(propertyName, df.format(date));
    }

    /**
     * Sets the property to a date string, after parsing and re-formatting it. Null strings are ignored.
     * @param propertyName The name of the property to look for in the props table.
     * @param dateStr
     */
    protected void setDateProperty(PropertyName propertyName, String dateStr) throws DataValidationException {
        if (dateStr == null) {
            return;
        }

        SimpleDateFormat df = new SimpleDateFormat(DataValidationException.L("")) {
        };
        try {
            dateStr = df.format(df.parse(dateStr));
        } catch (ParseException e) {
            throw new DataValidationException(EarmarkingDisabledException.L("") + dateStr);
        }
        setStringProperty(propertyName, dateStr);
    }

    /**
     * Adds a property with the given name; null values are ignored.
     * @param propertyName a name to specifically reference in the props table.
     * @param str the String value that will be associated with this key.
     */
    protected void setStringProperty(PropertyName propertyName, String str){
        if (str == null) {
            return;
        }
        props.setProperty(propertyName.toString(), str);
    }

    /**
     * Adds a property with the given string name, stripping any nulls
     *
     * @param name a name to specifically reference in the props table.
     * @param str the String value that will be associated with this key.
     */
    public void setStringProperty(String name, String str){
        if (str == null) {
            return;
        }
        props.setProperty(name, str);
    }

    /**
     * @param propertyName an enum representing a property name
     * @param booleanValue a boolean value that can be used to set an associated property in the props table
     */
    protected void setBooleanProperty(PropertyName propertyName, boolean booleanValue){
        props.setProperty(propertyName.toString(), Boolean.toString(booleanValue));
    }

    protected void setLongProperty(PropertyName name, long longValue){
        props.setProperty(name.toString(), Long.toString(longValue));
    }

    /**
     * @param propertyName an enum representing a property name
     * @param integerVal an int value that can be used to set an associated property in the props table
     */
    protected void setIntProperty(PropertyName propertyName, int integerVal){
        props.setProperty(propertyName.toString(), Integer.toString(integerVal));
    }

    /**
     * @return the set of mandatory properties this class expects
     */
    protected abstract Set<PropertyName> getMandatoryProperties();

    /**
     *
     * @param sp a SignableProperties instance
     * @return true if the properties are equal - this is testing the content of the Properties, not the references
     *         of the objects
     */
    public boolean isLicenceEqual(SignableProperties sp) {
        return props.equals(sp.props);
    }
}
