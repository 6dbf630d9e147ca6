/*
 * Adapts a date-style helper converter, chosen by a subclass through createHelper,
 * getFormatPropertyName and getForbiddenLetters, to COBOL fields. setProperties lets the base
 * class store the helper and make a byte binding when the group has binary regions. If that
 * binding exists, it also creates an IntegerConverter, and bytes then pass through an integer
 * whose leading zeros are rebuilt to the formatted width before the helper parses them.
 * Configuration checks require a numeric picture to be an unsigned integer whose digit count
 * equals the format length and whose formatted output is digits only. The dynamic properties
 * decide how an all-zeros value is treated, depending on whether the format can parse it.
 */
package com.zenvavio.transformer.tbeans.cobol.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.MessageContentFactory;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.cobol.CobolUtils;
import com.zenvavio.transformer.tbeans.cobol.bindings.BindingFactory;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.CobolType;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;
import com.zenvavio.transformer.tbeans.converters.DateTimeUtil;
import com.zenvavio.transformer.tbeans.converters.FixedWidthAssistant;
import com.zenvavio.transformer.tbeans.converters.GenericDateConverter;

import java.math.BigInteger;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class AbstractDateLikeConverter extends BaseCobolConverter {

    /**
     * Set only when a byte binding exists, and while it is set, objectFromBytes and
     * bytesFromObject use the integer path instead of the base binding.
     */
    private IntegerConverter integerConverter;
    /**
     * Holds the length of the current time formatted with the configured pattern and serves as the
     * width for restoring leading zeros. For example, "yyyyMMdd" gives 8.
     */
    private int formattedStringLength;

    @Override
    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration configuration) {
        // Works on a cloned definition set, adds or replaces absent-value properties on it and
        // returns it.
        PropertyDefinitionSet pds = configuration.makeClonedDefinitionSet();
        XsdDataItem xdi = CobolUtils.makeLegstarDataItem((PropertyValueSet) owner);
        boolean canAcceptAllZeros = canAcceptAllZeros(configuration, xdi);
        CobolType type = xdi.getCobolType();
        if (type != null) {
            switch (type) {
                case ZONED_DECIMAL_ITEM:
                    // A zoned field stored as text sees all zeros as a run of digit characters.
                    // For an 8-byte field that is "00000000", and whether the format can parse it
                    // decides which fixed property holds that string.
                    if (!MessageContentFactory.mdgHasBinaryRegions(owner)) {
                        // Text content: all zeros is either the absent value or the formatted absent string
                        char[] chars = new char[xdi.getMinStorageLength()];
                        Arrays.fill(chars, '0');
                        String absentValue = new String(chars);
                        if (!canAcceptAllZeros) {
                            PropertyDefinition pd = PropertyDefinition.createFixedPropertyDefinition("AbsentValue",
                                    "string", absentValue);
                            pds.addOrReplacePropertyDefinition(pd, null);
                            return pds;
                        }
                        PropertyDefinition pd = PropertyDefinition.createFixedPropertyDefinition("FormatAbsentString",
                                "string", absentValue);
                        pds.addOrReplacePropertyDefinition(pd, null);
                        return pds;
                    }
                    // A zoned field in a binary-region group goes on to the numeric byte handling,
                    // like packed and binary fields.
                    break;
                case PACKED_DECIMAL_ITEM:
                case BINARY_ITEM:
                case NATIVE_BINARY_ITEM:
                    break;
                default:
                    // Any other type uses a space-based absent value and skips the numeric byte
                    // properties.
                    CobolUtils.addAbsentValueProperty(pds, ' ');
                    return pds;
            }
            CobolUtils.addAbsentNumericByteValueProperty(pds, xdi, (PropertyValueSet) owner);
            // The parse form of the absent byte value is added only when zeros are not a valid
            // value under the format.
            if (!canAcceptAllZeros) {
                CobolUtils.addParseAbsentNumericByteValueProperty(pds, xdi, (PropertyValueSet) owner);
            }
        }
        return pds;
    }

    /**
     * Either caught exception means the zero string is not a value under this format, so the
     * method returns false.
     */
    private boolean canAcceptAllZeros(TBeanConfiguration configuration, XsdDataItem xdi) {
        String format = (String) configuration.getPropertyValue(getFormatPropertyName());
        try {
            char[] chars = new char[xdi.getMinStorageLength()];
            Arrays.fill(chars, '0');
            DateTimeUtil.makeLocalDateTimeFormat(format).parse(new String(chars));
            return true;
        } catch (IllegalArgumentException | ParseException ignored) {
        }
        return false;
    }


    @Override
    protected void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration, XsdDataItem xdi) {
        String formatPropertyName = getFormatPropertyName();
        // The format is checked first, and validation stops if it fails, because the steps below
        // format the current time with the pattern.
        GenericDateConverter.validateFormat(configuration, formatPropertyName, getForbiddenLetters());
        if (!configuration.isValid()) return;
        String formatLabel = configuration.getPropertyDefinition(formatPropertyName).getLabel();
        String s = createSpecimenString(configuration, formatPropertyName);
        String format = (String) configuration.getPropertyValue(formatPropertyName);
        int formatLength = DateTimeUtil.workingFormatLength(format);

        switch (xdi.getCobolType()) {
            case ZONED_DECIMAL_ITEM:
            case PACKED_DECIMAL_ITEM:
            case BINARY_ITEM:
            case NATIVE_BINARY_ITEM:
                // A fraction digit or a sign each marks PIC unusable on its own, since a picture
                // with either cannot hold a plain digit run.
                if (xdi.getFractionDigits() > 0) {
                    configuration.setPropertyUnusable("PIC", "PICTURE incompatible with Business Object Type");
                }
                if (xdi.isSigned()) {
                    configuration.setPropertyUnusable("PIC", "PICTURE incompatible with Business Object Type");
                }
                // Any character outside '0'–'9' in the specimen, such as the '-' from
                // "yyyy-MM-dd", marks the format unusable. The loop does not stop, so it sets the
                // same error once for each such character.
                for (Character c : s.toCharArray()) {
                    if (c < '0' || c > '9')
                        configuration.setPropertyUnusable(formatPropertyName, formatLabel + " must produce numeric digits only");
                }
                // PIC 9(8) has 8 total digits, so the format's working length must also be 8.
                if (formatLength != xdi.getTotalDigits()) {
                    configuration.setPropertyUnusable(formatPropertyName, formatLabel + " length does not match PICTURE");
                }
                break;
            case EXTERNAL_FLOATING_ITEM:
            case ALPHABETIC_ITEM:
                configuration.setPropertyUnusable("PIC", "Picture incompatible with Business Object Type");
                break;
            default:
                // For text-like types, a picture and usage for which a binding can be made is
                // refused. Otherwise the field length must equal the format length, and a length
                // of 0 or less skips that comparison.
                if (BindingFactory.createBinding(xdi) != null) {
                    configuration.setPropertyUnusable("USAGE", "USAGE is not compatible with Business Object Type");
                } else {
                    int len = FixedWidthAssistant.validateMandatoryLength(configuration);
                    if (len > 0 && len != formatLength) {
                        configuration.setPropertyUnusable(formatPropertyName, formatLabel + " length does not match PICTURE");
                    }
                }
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        Converter helper = createHelper();
        // This must run before the integerConverter test, because the base setProperties is what
        // sets _bytesToObjectBinding.
        setProperties(owner, properties, configuration, helper);
        if (_bytesToObjectBinding != null) {
            integerConverter = new IntegerConverter();
            integerConverter.setProperties(owner, properties, configuration);
        }
        // The specimen length is taken again on each call so that it follows the current format.
        String specimenString = createSpecimenString(configuration, getFormatPropertyName());
        formattedStringLength = specimenString.length();
    }

    @Override
    public Object objectFromBytes(byte[] bytes) throws BotConstructionException {
        if (integerConverter != null) {
            // For example, with a width of 6 the integer 123 becomes "000123". A string that is
            // already as long as the width or longer is passed to the helper unchanged.
            BigInteger bi = (BigInteger) integerConverter.objectFromBytes(bytes);
            String s = bi.toString();
            int slen = s.length();
            int fillWidth = formattedStringLength - slen;
            if (fillWidth > 0) {
                // Restore the leading zeros lost by the numeric representation
                char[] output = new char[formattedStringLength];
                Arrays.fill(output, 0, fillWidth, '0');
                s.getChars(0, slen, output, fillWidth);
                s = new String(output);
            }
            return _assistantConverter.objectFromString(s);
        } else {
            return super.objectFromBytes(bytes);
        }
    }

    @Override
    public byte[] bytesFromObject(Object o) {
        if (integerConverter != null) {
            // This reverses objectFromBytes. The helper's text is read as an integer, and text
            // that is not a whole number, such as one with separators, is encoded as zero.
            String s = _assistantConverter.stringFromObject(o);
            BigInteger bi;
            try {
                bi = new BigInteger(s);
            } catch (NumberFormatException e) {
                bi = BigInteger.ZERO;
            }
            return integerConverter.bytesFromObject(bi);
        } else {
            return super.bytesFromObject(o);
        }
    }

    protected abstract Converter createHelper();

    protected abstract String getFormatPropertyName();

    protected abstract Pattern getForbiddenLetters();

    /**
     * Uses the current local time. DateTimeFormatter.ofPattern throws IllegalArgumentException for
     * a bad pattern.
     */
    private static String createSpecimenString(TBeanConfiguration configuration, String formatPropertyName) {
        String format = (String) configuration.getPropertyValue(formatPropertyName);
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(format));
    }
}
