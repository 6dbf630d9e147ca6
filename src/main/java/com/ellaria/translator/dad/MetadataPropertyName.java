/*
 * Name of a user metadata entry, compared and hashed by its text. Validation checks, in this
 * order, that the name is specified, has at most 50 characters, has no leading or trailing spaces,
 * and contains only letters, digits, '.', '_', '-' and space. It decodes from XML and encodes to
 * XML as a Value element around an Id element whose name attribute holds the text.
 */
package com.ellaria.translator.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.util.XMLSerializer;
import com.zenvavio.validation.StringValidation;
import com.zenvavio.validation.ValidatedValue;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.helpers.AttributesImpl;

public class MetadataPropertyName implements ConfigDecodable, ValidatedValue, Serializable {

    private static final int PROPERTY_CONSTRAINT_MAX_LENGTH = 50;
    private static final String VALUE_TAG = "Value";
    public static final String ID_TAG = "Id";
    private static final String NAME_ATTRIBUTE = "name";
    /**
     * One shared matcher, reset for each check; find succeeds on the first character outside the
     * allowed set, ignoring case.
     */
    private static Matcher propertyNameMatcher =
            Pattern
                    .compile("[^a-z0-9.\\-_ ]", Pattern.CASE_INSENSITIVE)
                    .matcher("");

    private String name;

    /**
     * Leaves name null for the XML decoder to fill in through setStringValue.
     */
    public MetadataPropertyName() {
    }

    /**
     * A null or blank name becomes "- Please Specify -", which the MetadataPropertyValue
     * constructor treats as empty text.
     */
    public
    MetadataPropertyName(String name) {
        this.name = StringValidation.isSpecifiedAndNotWhitespace(name) ?
                        name : "- Please Specify -";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Equality and hash use only the name text, so two entries named "Region" are equal.
     */
    public int hashCode() {
        return name.hashCode();
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof MetadataPropertyName) {
            MetadataPropertyName propertyName = (MetadataPropertyName) object;
            return propertyName.getName().equals(name);
        }
        return false;
    }

    public String toString() {
        return name;
    }

    @Override
    public boolean isValid() {
        return getValidationMessage() == null;
    }

    @Override
    public String getValidationMessage() {
        // The first failing check wins: a 60-character name with a trailing space reports its
        // length, not the space.
        if (StringValidation.isNotSpecified(name)) {
            return "No value has been specified";
        }
        if (name.length() > PROPERTY_CONSTRAINT_MAX_LENGTH) {
            return "Property name is too long.  Max. "+PROPERTY_CONSTRAINT_MAX_LENGTH+" characters allowed";
        }
        if (!name.equals(name.trim())) {
            return "Property name cannot have leading "
                   +"of trailing spaces";
        }
        if (checkForInvalidChars(name)) {
            return "Property name only allows digits, characters, " +
                    "'.', '_', '-' or space";
        }
        return null;
    }

    private static boolean checkForInvalidChars(String value) {
        return propertyNameMatcher.reset(value).find();
    }

    /**
     * Decoding accepts no child elements and no object values; only the name attribute is read.
     */
    @Override
    public ConfigDecodable getHandler(String qName) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void beginConstruction(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        // do nothing
    }

    @Override
    public void endConstruction(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        // do nothing
    }

    @Override
    public void setObjectValue(String qName, Object value) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setStringValue(String qName, String value) throws Exception {
        if (NAME_ATTRIBUTE.equals(qName)) {
            name = value;
        }
    }

    /**
     * Writes <Value><Id name="..."/></Value>; elementName is not used.
     */
    @Override
    public void encodeAsXML(String elementName, XMLSerializer serializer) throws Exception {
        AttributesImpl atts;
        serializer.startElement(null, null, VALUE_TAG, new AttributesImpl());
        atts = new AttributesImpl();
        atts.addAttribute(null, null, NAME_ATTRIBUTE, "xs:string", name);
        serializer.startElement(null, null, ID_TAG, atts);
        serializer.endElement(null, null, ID_TAG);
        serializer.endElement(null, null, VALUE_TAG);
    }
}
