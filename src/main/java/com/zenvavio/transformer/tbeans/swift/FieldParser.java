package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.ParserInfo;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.smartreferences.ParserInfoReference;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.propertyeditors.ListPropertyValue;

import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*******************************************************************************
 * FieldParser parses SWIFT message fields delimited by "\r\n:tag:".
 ******************************************************************************/
public class FieldParser extends Parser {

    /**
     * Both the field-end search in parse and the tag lookahead in findTag use this three-character
     * field start.
     */
    private static final char[] FIELD_START_AS_ARRAY = "\r\n:".toCharArray();
    /**
     * This parses an optional ":4!c/" qualifier, meaning a colon, exactly four characters and a
     * slash, for example ":SETT/".
     */
    private static final SwiftFormat QUAL_FORMAT = new SwiftFormat2006(":4!c/");

	/*** Configuration ***/

    /**
     * The tag this Parser is looking for.
     */
    protected String _seekTag;
    /** A qualifier must match this exactly */
    protected String _seekQualifier;
    /**
     * If set, check the instance data matches the Format.
     * If null, the whole field content is taken as the value.
     *
     * @link aggregation
     * @directed directed
     */
    protected FormatMatch _format;

    /**
     * This is true when the configured tag ends in 'a', such as "A20a". The parser then accepts
     * any tag that shares the prefix and leaves the real option to FormatOption children.
     */
    protected boolean _optionalFormats;         // To match all xxxxxa tags

	/*** Internal data ***/

    /** If looking at multiple format options */
    private String _tagPrefix;

    /**
     * Qualifiers that are rejected when looking at multiple Qualifier options.
     */
    private List<String> _excludeQualifiers;

    /**
     * Nothing shown here ever sets this flag, so isEndOfBlockTerminating always returns false.
     */
    private boolean _endOfBlockTermination;

    boolean isEndOfBlockTerminating() {
        return _endOfBlockTermination;
    }

    /**
     * Validates the Tag and Qualifier properties. A tag ending in 'a' is only
     * valid on a Complex Field with CHOICE whose children use
     * <code>FormatOption</code> parsers.
     * @see FormatOptionParser
     *
     */
    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        validateTagConfig(owner, configuration);
        validateQualifierConfig(configuration);
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        // setTag calls endsWith on the tag, so a missing "Tag" property throws here.
        // validateTagConfig reports it first.
        setTag((String) properties.get("Tag"));
        setQualifier((String) properties.get("Qualifier"), (ListPropertyValue) properties.get("Exclusions"));
        _format = (FormatMatch) properties.get("Format");
    }

    /*** Attempt to parse ***/

    /**
     * Parse tag & its contents, can include trailing CrLf
     * @param properties : configuration Property Map<code>
     *
     * @return <code>0</code> = Parse Complete
     * <code>2</code> = Wrong tag or qualifier
     * <code>3</code> = No tag found; no error
     * <code>4</code> = Tag matched one of the format options; placeholder created
     *
     * @link dependency
     * @clientArgument <code>Map</code>
     * @clientRequire <code>foundByParser</code>
     */
    @Override
    public short parse(DadNode owner, Map properties, MomNode newNode,
                       ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {

        assert newNode != null;

        // Any placeholder or exception offset is recorded from here, before the CrLf, tag and
        // qualifier are consumed.
        int optionStart = messageContent.getPosition();

        // Get Tag & failfast
        String tag = findTag(messageContent);
        if (tag == null)
            return TYPE_ABSENT;   // No match

        // Get Qualifier if seeking or got obstacles
        String qualifier = null;
        // Exclusions need the qualifier read too, even when no specific qualifier is sought.
        boolean wantQualifier = _seekQualifier != null || _excludeQualifiers != null;
        if (wantQualifier) {
            qualifier = findQualifier(messageContent);
        }

        // Compare to our tag/qualifier characteristics
        if (_optionalFormats) {
            // For an option tag like "A20a", the prefix is "A20", so "A20A" and "A20C" both pass
            // here.
            if (!tag.startsWith(_tagPrefix))
                return ABSENT; // Error - Wrong tag
            if (qualifier != null && rejectQualifier(qualifier))
                return ABSENT;  // Error - Qualifier excluded

            // Found tag in list of options, make a leaf as a placeholder (to avoid MaxOccurs failure)
            newNode.foundByParser(-1, optionStart, -1);
            return ATTEMPT;
        } else {
            if (!tag.equals(_seekTag))
                return ABSENT; // Error - Wrong tag
        }

        // Field ends at the next field start or the content limit
        int endPos = messageContent.indexOf(FIELD_START_AS_ARRAY);
        if (endPos == -1)
            endPos = messageContent.getLimit();

        // Validate any qualifier for which the parsing will take place (set or excluded) matches at this position.
        if (!validateQualifier(qualifier, wantQualifier, messageContent, optionStart, endPos, owner, newNode))
            return ABSENT;

        if (_format != null) {
            // Check the field content against the Format
            FormatMatchStatus status = _format.removePossibleDelimiters(newNode, messageContent, endPos);
            // A format mismatch records an exception but still returns 0. The field stays matched
            // and the error is reported on the node.
            if (status != FormatMatchStatus.OK) {
                ParseException pe = new SwiftParseException(status);
                newNode.addException(pe);
                pe.setRmcOffset(optionStart);
                pe.setRmcLimit(messageContent.getPosition());
            }
        } else {
            // Got no Format - No fields/components expected, so return entire stuff as matching me
            int payStart = messageContent.getPosition();
            // With no Format, the payload runs from the current position, just after the tag or
            // qualifier, up to endPos.
            newNode.foundByParser(endPos, payStart, endPos);
        }
        return PRESENT;   // Success
    }

    /*** See if parse can proceed given results from child/child value evaluation ***/

    /**
     * @return 0=Parse Complete, 2=I have not matched
     *
     * @link dependency
     * @clientArgument <code>Map</code>
     * @clientRequire <code>getChosenChild</code>
     */
    @Override
    public short getResultOfAttempt(DadNode owner, Map properties, ComplexNode newNode,
                                    ReadableMessageContent messageContent,
                                    boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {

        MomNode child = newNode.getChosenChild(0);
        // Only the first chosen child is checked; any chosen child means the option choice
        // succeeded.
        if (child != null)
            return PRESENT;   // Success
        else
            return ABSENT;   // Not Me
    }

    /*** Format ***/

    /**
     * @link dependency
     * @clientArgument <code>Map</code>
     * @clientUses <code>FieldParser#dssParserFollows</code>
     * @clientUses <code>FieldParser#getMyQualifier</code>
     * @clientUses <code>FieldParser#formatFieldHead</code>
     */
    @Override
    public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node,
                                     WritableMessageContent messageContent)
            throws WriteMessageContentException {

        // Option-tag fields write no head here because each FormatOption child writes its own
        // concrete tag.
        if (!_optionalFormats)
            formatFieldHead(dssParserFollows(owner), messageContent,
                    _seekTag, getMyQualifier(node, _seekQualifier, _excludeQualifiers));
    }

    /**
     * @clientArgument <code>Map</code>
     *
     * @clientUses <code>FieldParser#dssParserFollows</code>
     * @clientUses <code>FieldParser#getMyQualifier</code>
     * @clientUses <code>FieldParser#formatFieldHead</code>
     */
    @Override
    public void format(DadNode owner, Map properties, SimpleNode node,
                       WritableMessageContent messageContent)
            throws WriteMessageContentException {

        formatFieldHead(dssParserFollows(owner), messageContent,
                _seekTag, getMyQualifier(node, _seekQualifier, _excludeQualifiers));
        SwiftStatic.formatSimpleValue(messageContent, node, _format);
    }

    /*** Other Methods ***/

    /**
     * @return Tag to use for displaying the Element in a GUI
     */
    @Override
    public String getTagForDisplay(FormatSpecifications fs) {
        // A null FormatSpecifications gives an empty map, so the method returns null instead of
        // throwing.
        Map ph = (fs == null) ? Collections.emptyMap() : fs.dgetPropertiesMap();
        Object prop = ph.get("Tag");
        Object qual = ph.get("Qualifier");

        if (prop instanceof String) {
            StringBuilder sb = new StringBuilder();
            sb.append(':');
            sb.append(prop);
            sb.append(':');
            if (qual instanceof String)
                sb.append(formatQualifierString((String) qual));
            return sb.toString();
        }
        return null;
    }

    /**
     * @return the tag or qualifier for the given key, otherwise null
     */
    @Override
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
        if (key == FormatSpecificationTraitKey.TAG)
            return (T) _seekTag;
        if (key == FormatSpecificationTraitKey.QUALIFIER)
            return (T) _seekQualifier;

        return null;
    }

    /**
     * @return a map of the tag and qualifier that are set
     */
    @Override
    public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
        Map map = new HashMap();

        if (_seekTag != null)
            map.put(FormatSpecificationTraitKey.TAG, _seekTag);
        if (_seekQualifier != null)
            map.put(FormatSpecificationTraitKey.QUALIFIER, _seekQualifier);

        return map;
    }

	/*** Internal methods ***/

    private void validateTagConfig(ConfigObject owner, TBeanConfiguration configuration) {

        Object o = configuration.getPropertyValue("Tag");
        if (o == null) {
            configuration.setReferenceUnusable("Field Parser requires a value for Tag");
        } else {
            if (!(o instanceof String)) {
                configuration.setPropertyUnusable("Tag", "must be a string");
            } else if (((String) o).endsWith("a")) {

                DadNode ownerNode = ComponentDefinition.getDadNode(owner);
                if (ownerNode == null)
                    return;   // Owner is default parser; can't tell closed content child

                ComplexContentInterface cci = ownerNode.dgetComplexContent(DadNode.RUNTIME_TREE);
                // A NamedComponentType with no complex content is skipped, because it may be a
                // reference whose children cannot be checked here.
                if (cci != null || !(ownerNode instanceof NamedComponentType)) {
                    // Compositor value 1 is what the error message below calls CHOICE.
                    if (cci != null && cci.dgetCompositor().asInt() == Compositor.CHOICE) {

                        // A tag such as A20a needs every child to use a FormatOption parser
                        for (int idx = 0; idx < cci.dgetChildCount(); idx++) {
                            DadNode child = cci.dgetChild(idx);

                            FormatSpecifications fs = child.dgetFormatSpecifications();
                            ParserInfoReference effectiveParserRef = (fs == null) ? null : fs.dgetEffectiveParserReference();
                            // Children without an effective parser reference are not checked and
                            // pass.
                            if (effectiveParserRef != null) {

                                ParserInfo effectiveParserInfo = (ParserInfo) effectiveParserRef.getObject();

                                // isAssignableFrom is tested in the direction that accepts
                                // FormatOptionParser and its superclasses.
                                if (effectiveParserInfo == null || !effectiveParserInfo.getJavaClassName().getJavaClass()
                                        .isAssignableFrom(FormatOptionParser.class)) {
                                    configuration.setPropertyUnusable("Tag",
                                            "Tag ends with 'a' - all children must use FormatOption parser");
                                }
                            }
                        }
                    } else {
                        configuration.setPropertyUnusable("Tag",
                                "Tag ends with 'a' - only valid on Complex Field with CHOICE");
                    }
                }
            }
        }
    }

    private void validateQualifierConfig(TBeanConfiguration configuration) {

        Object o = configuration.getPropertyValue("Qualifier");
        // This casts without an instanceof check, so a non-String Qualifier would throw
        // ClassCastException.
        if (o != null && ((String) o).length() != 4)
            configuration.setPropertyUnusable("Qualifier", "Qualifier must be exactly 4 characters");
    }


    protected void setTag(String tag) {
        _seekTag = tag;
        // This throws NullPointerException on a null tag. The 'a' suffix check is case-sensitive.
        _optionalFormats = _seekTag.endsWith("a");
        if (_optionalFormats)
            _tagPrefix = _seekTag.substring(0, _seekTag.length() - 1);
    }

    protected void setQualifier(String qual, ListPropertyValue lpv) {
        _seekQualifier = qual;
        if (lpv == null)
            _excludeQualifiers = null;
        else
            _excludeQualifiers = lpv.getListOfStrings();
    }

    protected String findTag(ReadableMessageContent rmc) throws CharacterCodingException {
        // This reads three characters even on a mismatch, so the caller's position is not restored
        // when null is returned.
        String lookahead = rmc.readString(3);
        if (!lookahead.equals("\r\n:"))
            return null;

        int startPos = rmc.getPosition();

        // indexOf is taken as an absolute offset, since startPos is subtracted from it to get the
        // tag length.
        int endPos = rmc.indexOf(':');
        if (endPos == -1)
            return null;

        // For "\r\n:32A:", the tag read is "32A" and the position ends just after the second
        // colon.
        String foundTag = rmc.readString(endPos - startPos);
        rmc.skipChars(1); // skip the colon after the tag
        return foundTag;
    }

    private String findQualifier(ReadableMessageContent rmc) throws CharacterCodingException {
        int startPos = rmc.getPosition();
        if (QUAL_FORMAT.parseQualifier(rmc) != FormatMatchStatus.OK)
            return null;

        int endPos = rmc.getPosition();
        // No characters consumed means no qualifier was present. That is not an error at this
        // stage.
        if (endPos == startPos)   // Qualifier optional in SWIFT
            return null;

        // For ":SETT/", startPos + 1 and endPos - 1 bound "SETT".
        return rmc.peekString(startPos + 1, endPos - 1);    // leave out leading colon and trailing slash
    }

    private boolean rejectQualifier(String qualifier) {
        if (_seekQualifier != null && !_seekQualifier.equals(qualifier))
            return true;
        if (_excludeQualifiers != null && _excludeQualifiers.contains(qualifier))
            return true;
        return false;
    }

    /**
     * @return true if the first child of the owner can occur and uses a DataSourceSchemeParser
     */
    protected boolean dssParserFollows(DadNode owner) {
        ComplexContentInterface cci = owner.dgetComplexContent(DadNode.RUNTIME_TREE);
        if (cci == null)
            return false;

        DadNode child = cci.dgetChild(0);
        // A first child that can never occur does not count as a following DSS parser.
        if (Occurrence.OCCURS_ZERO.compareTo(child.getMaxOccurs()) == 0)
            return false;

        return child.dgetParser() instanceof DataSourceSchemeParser;
    }

    /**
     * Verify that if there is a qualifier following the current position it is compatible with the match conditions
     * for this parser (set explicitly or correctly set in a choice or sequence node.
     *
     * @param qualifier     the qualifier found at the current position; null if no qualifier found
     * @param wantQualifier a qualifier is sought or excluded. Used to create a Format Exception for missing Qualifier
     * @param rmc           the readable message content positioned after the qualifier
     * @param optionStart   rmc offset to the start of the field
     * @param fieldLimit    rmc offset to the field limit
     * @param owner         the DadNode that owns this parser
     * @param newNode       the node being parsed
     * @return true if the qualifier was successfully validated; false otherwise
     * @throws CharacterCodingException when a charset exception thrown while parsing
     */
    private boolean validateQualifier(String qualifier, boolean wantQualifier, ReadableMessageContent rmc,
                                      int optionStart, int fieldLimit, DadNode owner, MomNode newNode) throws CharacterCodingException {

        if (qualifier != null) {
            if (rejectQualifier(qualifier))
                return false;

            int current = rmc.getPosition();

            // After ":QUAL/", a second slash must come directly, as in ":SETT//value". A DSS
            // parser following is the one exception.
            int secondSlash = rmc.indexOf('/');
            // A slash found beyond the current field belongs to a later field and does not count.
            if (secondSlash == -1 || secondSlash >= fieldLimit)
                return false;

            if (secondSlash == current) {
                rmc.skipChars(1); // Used up a slash delimiter
            } else {
                if (!dssParserFollows(owner))
                    return false;
                // else allowed when a DSS parser follows
            }

            // Initialize Glass Slipper to our found qualifier (if exclusions in effect);
            // a different qualifier already set there is rejected
            if (_excludeQualifiers != null && _seekQualifier == null) {
                MomNode parent = newNode;
                while (parent != null) {
                    parent = parent.getParent();
                    if (parent != null) {
                        Parser parser = parent.getDadNode().dgetParser();
                        if (parser instanceof ChildIdentifiedSequenceParser) {
                            Object glassSlipper = parent.getGlassSlipper();
                            if (glassSlipper == null)
                                parent.setGlassSlipper(qualifier);
                            else {
                                if (!glassSlipper.equals(qualifier))
                                    return false;
                            }
                            // Setting parent to null stops the climb at the nearest
                            // ChildIdentifiedSequenceParser ancestor.
                            parent = null;
                        }
                    }
                }
            }
        } else if (wantQualifier) {
            ParseException pe = new SwiftParseException(FormatMatchStatus.BAD_QUALIFIER);
            newNode.addException(pe);
            pe.setRmcOffset(optionStart);
            pe.setRmcLimit(rmc.getPosition());
        }

        return true;
    }

    protected String getMyQualifier(MomNode node, String qualifier, List exclusions) {

        if (qualifier != null)
            return qualifier;
        // With exclusions and no fixed qualifier, the qualifier comes from the identity of the
        // nearest ChildIdentifiedSequenceParser ancestor.
        if (exclusions != null) {
            MomNode parent = node;
            while (parent != null) {
                parent = parent.getParent();
                if (parent != null) {
                    Parser parser = parent.getDadNode().dgetParser();
                    if (parser instanceof ChildIdentifiedSequenceParser)
                        return ((ChildIdentifiedSequenceParser) parser).getIdentity();
                }
            }
        }

        return null;
    }

    private String formatQualifierString(String qualifier) {
        return ':' + qualifier + "/";
    }

    protected void formatFieldHead(boolean dssFollows, WritableMessageContent wmc,
                                   String tag, String qualifier) throws WriteMessageContentException {

        wmc.append("\r\n:" + tag + ':');
        if (qualifier != null) {
            wmc.append(formatQualifierString(qualifier));
            // A DSS parser following writes its own second slash, so only one is added here.
            if (!dssFollows)
                wmc.append("/");
        }
    }

}
