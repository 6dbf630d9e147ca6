/*
 * Parses and formats one Cobol elementary field, building its editable property definitions from
 * the Legstar data item made from the owner's format specifications. getDynamicPropertyDefinitions
 * shapes the PIC, SIGN, JUSTIFIED, FillChar, Justification, Width, numeric and binary-region
 * definitions. validateConfiguration checks the same data item, and defers to the inherited
 * validation only once the configuration is valid and has a positive Width. setProperties decodes
 * optional absent-value settings into three fields that parse and formatAbsent then consult, so it
 * must run before either of them.
 */
package com.zenvavio.transformer.tbeans.cobol.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MessageContentFactory;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.cobol.CobolSign;
import com.zenvavio.transformer.tbeans.cobol.CobolUtils;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.CobolType;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;
import com.zenvavio.transformer.tbeans.converters.AbstractBase16Converter;
import com.zenvavio.transformer.tbeans.parsers.FrlParser;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.nio.charset.CharacterCodingException;
import java.util.Arrays;
import java.util.Map;

/**
 * A field which is a simple Java value (numeric, string, etc) and requires
 * conversion to and from Java using Cobol logic.
 */
public class ElementaryItem extends FrlParser implements KnowsMaxWidth {
    public static final String VALUE_JUSTIFIED_RIGHT = "RIGHT";
    public static final String VALUE_JUSTIFIED_LEFT = "LEFT";
    /**
     * Names of the properties read by setProperties; the two byte forms hold Base16 text that is
     * decoded into raw bytes.
     */
    public static final String NAME_FORMAT_ABSENT_BYTES = "FormatAbsentBytes";
    public static final String NAME_PARSE_ABSENT_BYTES = "ParseAbsentBytes";
    public static final String NAME_FORMAT_ABSENT_STRING = "FormatAbsentString";
    public static final String NAME_BINARY_REGIONS_IN_MDG = "BinaryRegionsInMDG";
    /**
     * Raw bytes written in place of an absent value; when set, they take precedence over
     * _absentFormatValueString.
     */
    byte[] _absentFormatValueBytes;
    /**
     * When set, a parsed parcel whose bytes equal this array exactly is reported as a skipped
     * empty parcel instead of present.
     */
    byte[] _absentParseValueBytes;
    String _absentFormatValueString;

    @Override
    public PropertyDefinitionSet getDynamicPropertyDefinitions(final ConfigObject owner, final TBeanConfiguration configuration) {
        final XsdDataItem xItem;
        try {
            // An error message on the data item, or an IllegalStateException while building it,
            // yields null instead of a definition set.
            xItem = CobolUtils.makeLegstarDataItem((FormatSpecifications) owner);
            if (xItem.getErrorMessage() != null) {
                return null;
            }
        } catch (final IllegalStateException e) {
            return null;
        }
        final PropertyDefinitionSet pds = configuration.makeClonedDefinitionSet();

        //The PIC property is turned on and off dynamically, depending on whether the data item takes a picture.
        final PropertyDefinition cobolPic = pds.getPropertyDefinition("PIC");
        final boolean picApplicable = CobolUtils.isPicApplicable(xItem);
        // Both flags follow the same test, so PIC is marked not applicable and optional when the
        // item takes no picture, and applicable and not optional otherwise.
        cobolPic.setNotApplicable(!picApplicable, null);
        cobolPic.setOptional(!picApplicable, null);

        final PropertyDefinition cobolSign = CobolSign.makeDynamicPropertyDefinition(xItem);
        // When CobolSign offers no definition, any SIGN definition in the set is removed;
        // otherwise the offered one is added or replaces it.
        if (cobolSign == null) {
            pds.removePropertyDefinitionByName("SIGN", null);
        } else {
            pds.addOrReplacePropertyDefinition(cobolSign, null);
        }

        setJustificationPropertyDefinitions(xItem, pds);

        // Width is fixed to the item's minimum storage length as text, so a length of 8 gives "8";
        // validateConfiguration later reads it back as an Integer.
        final PropertyDefinition width = PropertyDefinition.createFixedPropertyDefinition("Width", "integer", "" + xItem.getMinStorageLength());
        pds.addOrReplacePropertyDefinition(width, null);

        final DadNode dn = ComponentDefinition.getDadNode(owner);
        if (dn.dgetEffectiveBOTName() != null) {
            //Numeric properties only apply to a node with a simple type
            CobolUtils.addNumericPropertyDefinitions(pds, xItem, dn.dgetEffectiveBOTName());
        }
        // Stored as the text "true" or "false", from MessageContentFactory.mdgHasBinaryRegions for
        // the owner.
        final PropertyDefinition binary = PropertyDefinition.createFixedPropertyDefinition(NAME_BINARY_REGIONS_IN_MDG,
                "boolean",
                Boolean.toString(MessageContentFactory.mdgHasBinaryRegions(owner)));
        pds.addOrReplacePropertyDefinition(binary, null);

        return pds;
    }

    @Override
    public void setProperties(final ConfigObject owner, final Map parameters, final TBeanConfiguration configuration) {
        // Inherited properties are set first. Each absent-value field is assigned only when its
        // property has a value, so a missing property leaves the field as it was.
        super.setProperties(owner, parameters, configuration);
        try {
            String s = (String) configuration.getPropertyValue(NAME_FORMAT_ABSENT_BYTES);
            if (s != null) {
                _absentFormatValueBytes = AbstractBase16Converter.decodeBase16(s);
            }
            s = (String) configuration.getPropertyValue(NAME_PARSE_ABSENT_BYTES);
            if (s != null) {
                _absentParseValueBytes = AbstractBase16Converter.decodeBase16(s);
            }
            s = (String) configuration.getPropertyValue(NAME_FORMAT_ABSENT_STRING);
            if (s != null) {
                _absentFormatValueString = s;
            }
        } catch (final BotConstructionException e) {
            // A Base16 decoding failure in either byte property surfaces as an unchecked
            // IllegalStateException.
            throw new IllegalStateException("Dynamic property had invalid hex bytes", e);
        }
    }

    /**
     * Either adds the Cobol JUSTIFIED option (LEFT or RIGHT, default LEFT) with a fixed
     * single-space FillChar and takes the direction from the data item, or, when the Cobol type
     * does not support justification, removes both and lets the type imply the direction. In both
     * cases a fixed Justification property of Right or Left is added.
     */
    private static void setJustificationPropertyDefinitions(final XsdDataItem xItem, final PropertyDefinitionSet pds) {
        final boolean rightJustified;
        final CobolType cobolType = xItem.getCobolType();
        if (CobolUtils.supportsCobolJustification(cobolType)) {
            final PropertyDefinition cobolJust = PropertyDefinition.createDefinition("JUSTIFIED", "option");
            final Property listProp = Property.createOptionsList(VALUE_JUSTIFIED_LEFT, VALUE_JUSTIFIED_RIGHT);
            cobolJust.addMetaProperty(listProp, null);
            final Property def = Property.createOptionValue("DefaultValue", VALUE_JUSTIFIED_LEFT);
            cobolJust.addMetaProperty(def, null);
            pds.addOrReplacePropertyDefinition(cobolJust, null);
            final PropertyDefinition fillChar = PropertyDefinition.createFixedPropertyDefinition("FillChar", "string", " ");
            pds.addOrReplacePropertyDefinition(fillChar, null);
            rightJustified = xItem.isJustifiedRight();
        } else {
            rightJustified = CobolUtils.impliesTransformerRightJustification(cobolType);
            pds.removePropertyDefinitionByName("JUSTIFIED", null);
            pds.removePropertyDefinitionByName("FillChar", null);
        }
        //Property value must be capitalised.
        final PropertyDefinition transformerJust = PropertyDefinition.createFixedPropertyDefinition("Justification", "option", rightJustified ? "Right" : "Left");
        pds.addOrReplacePropertyDefinition(transformerJust, null);
    }

    @Override
    public void validateConfiguration(final ConfigObject owner, final TBeanConfiguration configuration) {
        final DadNode dn = ComponentDefinition.getDadNode(owner);

        if (dn != null && dn.dgetEffectiveBOTName() == null) {
            //A node without a simple type is an illegal ElementaryItem
            configuration.setReferenceUnusable("Can only be used on a simple node");
        }
        CobolUtils.validateNotUnbounded(owner, configuration);

        // Problems building the data item are recorded against USAGE and, if set, PIC, rather than
        // thrown.
        try {
            final XsdDataItem xItem = CobolUtils.makeLegstarDataItem((FormatSpecifications) owner);
            final String xdiError = xItem.getErrorMessage();
            if (xdiError != null) {
                setUsagePicError(configuration, xdiError);
            }
        } catch (final IllegalStateException e) {
            setUsagePicError(configuration, e.getMessage());
        }
        // Inherited validation is reached only when none of the checks above marked the
        // configuration unusable.
        if (configuration.isValid()) {
            //Without a positive width there is nothing more to validate here.
            final Object o = configuration.getPropertyValue("Width");
            if (o != null) {
                final int width = (Integer) o;

                if (width > 0) {
                    super.validateConfiguration(owner, configuration);
                }
            }
        }
    }

    /**
     * USAGE is always marked unusable with the message; PIC is marked only when it has a value.
     */
    public static void setUsagePicError(final TBeanConfiguration configuration, final String xdiError) {
        configuration.setPropertyUnusable("USAGE", xdiError);
        if (configuration.getPropertyValue("PIC") != null) {
            configuration.setPropertyUnusable("PIC", xdiError);
        }
    }

    /**
     * Compares the JUSTIFIED option case-insensitively, so "right" or "RIGHT" gives true, while
     * LEFT or a missing entry gives false.
     */
    public static boolean specifiesCobolJustifiedRight(final Map propertiesMap) {
        final OptionPropertyValue opv = (OptionPropertyValue) propertiesMap.get("JUSTIFIED");
        return opv != null && VALUE_JUSTIFIED_RIGHT.equalsIgnoreCase(opv.value);
    }

    @Override
    public short parse(final DadNode owner, final Map parameters, final MomNode newNode,
                       final ReadableMessageContent messageContent, final boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {
        // The inherited parse runs first; only a PRESENT result with configured absent-parse bytes
        // is examined further.
        final short result = super.parse(owner, parameters, newNode, messageContent, isOnlyValidPossibility);
        //0 is a successful parse; 5 reports the value as absent
        if (result == PRESENT && _absentParseValueBytes != null) {
            // Arrays.equals needs equal length and content, so the configured bytes must match the
            // whole parcel; two configured bytes never match a three-byte parcel.
            final byte[] b = messageContent.peekBytes(newNode.getParcelStart(), newNode.getParcelEnd());
            if (Arrays.equals(_absentParseValueBytes, b)) {
                return SKIP_EMPTY_PARCEL;
            }
        }
        return result;
    }

    @Override
    public void formatAbsent(final EmulatesMomNode absentee, final int repetition, final int maxRepeats, final DadNode dadNode, final Map parameters, final WritableMessageContent messageContent) throws WriteMessageContentException {
        // Configured bytes win over the configured string, and the inherited behaviour is used
        // only when neither is set.
        if (_absentFormatValueBytes != null) {
            messageContent.append(_absentFormatValueBytes);
        } else if (_absentFormatValueString != null) {
            messageContent.append(_absentFormatValueString);
        } else {
            super.formatAbsent(absentee, repetition, maxRepeats, dadNode, parameters, messageContent);
        }
    }

    @Override
    public int getMaxWidth() {
        // Returns the inherited _width unchanged, unlike FieldOccursDependingOn, which multiplies
        // it by the maximum occurrences.
        return _width;
    }
}
