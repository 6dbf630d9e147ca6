package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.FixedWidthAssistant;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * Common properties of fixed-length and variable-length fields.
 */
public abstract class AbstractLengthBasedParser extends AbstractISO8583Parser {

    public static final String NAME_DATA_REPRESENTATION = "DataRepresentation";
    public static final String NAME_ALLOW_CRLF = "AllowCRLF";
    // Codes for character sets
    private static final String SPECIAL_TYPE = "s";

    /**
     * Length. Meaning depends on subclass.
     */
    protected int _length;
    /**
     * Holder for justification, padding and trimming parameters.
     */
    protected JustificationParameters _just;

    /**
     * @param owner
     * @param config
     * @return boolean Whether would be left-justified if constructed with this config
     */
    public static boolean isLeftJustified(ConfigObject owner, TBeanConfiguration config) {
        JustificationParameters jp = new JustificationParameters(owner, config);
        return jp._leftJustify;
    }

    /**
     * Checks the mandatory length, and that the data representation property is present and can be
     * parsed into a CharsetValidator.
     * @param configuration
     */
    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        super.validateConfiguration(owner, configuration);
        FixedWidthAssistant.validateMandatoryLength(configuration);
        Object representation = configuration.getPropertyValue(NAME_DATA_REPRESENTATION);
        if (representation == null) {
            configuration.setReferenceUnusable("Mandatory property " + NAME_DATA_REPRESENTATION +
                    " must be supplied");
        } else if (!(representation instanceof String)) {
            configuration.setPropertyUnusable(NAME_DATA_REPRESENTATION, "Must be a string");
        } else if (!CharsetValidator.validateDataRepresentation(((String)representation))) {
            configuration.setPropertyUnusable(NAME_DATA_REPRESENTATION, "Unrecognised Data Representation value");
        }
    }

    /**
     * The presence of a Special character set adds the property allowing CR/LF; otherwise it is removed.
     * @param owner
     * @param configuration
     * @return PropertyDefinitionSet
     */
    @Override
    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration configuration) {
        // TODO test
        PropertyDefinitionSet pds = configuration.makeClonedDefinitionSet();
        String dr = (String)configuration.getPropertyValue(NAME_DATA_REPRESENTATION);
        // contains() matches the code character anywhere in the representation, for example "ans".
        if (dr != null && dr.contains(SPECIAL_TYPE)) {
            PropertyDefinition pd = PropertyDefinition.makeBooleanMetaPropertyDefinition(NAME_ALLOW_CRLF, true, "");
            pd.addMetaProperty(Property.createLabel("Allow CR/LF"), null);
            pds.addOrReplacePropertyDefinition(pd, null);
        } else {
            pds.removePropertyDefinitionByName(NAME_ALLOW_CRLF, null);
        }
        return pds;
    }

    /**
     * Reads the length from the properties.
     * @param properties
     * @param configuration
     */
    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);
        _length = FixedWidthAssistant.getLengthProperty(properties);
    }

    /**
     * Common code parsing data of a given fixed length. The length could be provided by the configuration
     * (AbstractFixedLengthParsers) or it could be provided by another field (AbstractLengthEncodedParser).
     * @param owner
     * @param newNode
     * @param rmc
     * @return short Flags value to be output from Parser
     * @throws CharacterCodingException
     * @throws ParseException
     */
    protected short parseGivenLength(DadNode owner, MomNode newNode, ReadableMessageContent rmc, int length)
            throws CharacterCodingException, ParseException {
        // Trimming applies only when a trim character is configured; otherwise the whole width
        // becomes the node's data.
        if (_just._trim != null) {
            return parseTrimmedValue(owner, (SimpleNode)newNode, rmc, length);
        }
        return parseFixedLengthData(owner, newNode, rmc, length);
    }

    /**
     * Pads the value using the fill character and justification. Without a fill character
     * the value is returned unchanged, or empty if null.
     * @param value
     * @param length
     * @return String
     */
    protected String defaultPadOutputValue(String value, int length) {
        // Padding needs a fill character. Without one, a null value becomes the empty string and
        // other values are neither padded nor truncated.
        if (_just._fill != null) {
            return padOutputValue(value, length, _just._fill, _just._leftJustify);
        }
        if (value != null) {
            return value;
        }
        return "";
    }

/**
 * Reads data from an RMC and packs it into a newly created MOM Node.
 * Checks for sufficient data. Trims the data using the trim character.
 *
 * If the value is left-justified trailing trim characters are stripped. If the value is right-justified
 * leading trim characters are stripped. If the whole field would be stripped, a single character is kept.
 *
 * @param owner the DadNode at which TBean parsed the data
 * @param newNode the node at which data is to be placed. Exceptions are recorded here.
 * @param rmc ReadableMessageContent
 * @param length Length to read
 * @return short Flags value to be output from Parser
 * @throws CharacterCodingException
 */
private short parseTrimmedValue(DadNode owner, SimpleNode newNode, ReadableMessageContent rmc, int length)
        throws CharacterCodingException {
    int startPos = rmc.getPosition();
    int skipped = rmc.skipChars(length);
    int endPos = rmc.getPosition();
    if (skipped != length) {
        newNode.addException(insufficientData(owner, length, skipped, startPos, endPos));
    }
    int dataStart = startPos;
    int dataEnd = endPos;
    // When nothing was read, nothing is trimmed, so the data range stays empty.
    if (skipped != 0) {
        if (_just._leftJustify) {
            // A left-justified field loses its trailing trim characters. If the whole field is
            // trim characters, one is kept so the value is not empty; for example, "   " trimmed
            // of spaces keeps " ".
            dataEnd = rmc.trimFieldRight(startPos, endPos, _just._trim);
            if (dataEnd == dataStart) {
                dataEnd++;
            }
        } else {
            // A right-justified field loses its leading trim characters, again keeping a single
            // character when the whole field would go.
            dataStart = rmc.trimFieldLeft(startPos, endPos, _just._trim);
            if (dataStart == dataEnd) {
                dataStart--;
            }
        }
    }
    // The parse position moves past the full field width even though the data range may be
    // narrower after trimming.
    newNode.foundByParser(endPos, dataStart, dataEnd);
    return PRESENT;
}


}
