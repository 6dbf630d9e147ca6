package com.zenvavio.transformer.tbeans.separated;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.FormatContext;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.SymbioticGroupProcessor;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.util.StringUtils;

import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Provide support for separated groups. These may have opening separators, closing separators,
 * additional separators, release characters etc.
 */
public class SeparatedGroupProcessor implements SymbioticGroupProcessor {

    //
    //***** Error Constants
    //
    private static final String ERR_MISSING_FINAL_SEP = "Missing mandatory final input separator";

    //
    //***** Properties
    //
    public static final String NAME_SEPARATOR = "Separator";
    private static final String NAME_SEPARATOR_SUFFIX = "SeparatorSuffix";
    private static final String NAME_PEEKED_SEPARATOR = "PeekedSeparator";
    public static final String NAME_REPEAT_SEPARATOR = "RepeatSeparator";

    private static final String NAME_INITIAL_INPUT_SEPARATOR = "InitialInputSeparator";
    private static final String NAME_INITIAL_OUTPUT_SEPARATOR = "InitialOutputSeparator";
    private static final String NAME_FINAL_INPUT_SEPARATOR = "FinalInputSeparator";
    public static final String NAME_FINAL_OUTPUT_SEPARATOR = "FinalOutputSeparator";
    private static final String NAME_OMIT_TRAILING_ABSENT_FIELDS = "OmitTrailingAbsentFields";

    public static final String NAME_RELEASE_CHAR = "ReleaseChar";
    public static final String NAME_TYPE_OF_QUOTING = "TypeOfQuoting";
    public static final String NAME_ADDITIONAL_CHARACTERS_TO_QUOTE = "AdditionalCharactersToQuote";

    //
    //***** Miscellaneous
    //
    public static final char SINGLE_QUOTE_CHAR = '\'';
    public static final char DOUBLE_QUOTE_CHAR = '\"';
    public static final String SINGLE_QUOTE = "'";
    public static final String DOUBLE_QUOTE = "\"";
    public static final String STUFFED_QUOTE = "\"\"";

    //
    //***** Instance Variables
    //
    private SeparatorMode _initialInputSeparatorMode;
    private SeparatorMode _initialOutputSeparatorMode;
    private SeparatorMode _finalInputSeparatorMode;
    private SeparatorMode _finalOutputSeparatorMode;
    private boolean _omitTrailingAbsentFields;
    private TypeOfQuoting _typeOfQuoting;

    protected String _separator;
    protected char[] _sepAsArray;
    protected String _repeatSeparator;
    protected char[] _repeatAsArray;
    protected String _suffix;
    protected String _releaseValue;
    protected char _releaseChar;
    protected String _charactersRequireQuoting;

    //
    //***** Public Methods
    //
    /**
     * Is the final output separator mandatory?
     *
     * @return true if the final output separator is mandatory, false if it isn't.
     */
    public final boolean finalOutputSeparatorMandatory() {
        return (_finalOutputSeparatorMode == SeparatorMode.MANDATORY);
    }

    /**
     * Does this group omit optional trailing absent fields on output?
     *
     * @return true if optional absent trailing fields are omitted, false if not.
     */
    public final boolean omitTrailingAbsentFields() {
        return _omitTrailingAbsentFields;
    }

    /**
     * Parse a separator that lies between this group and its prior sibling.
     *
     * @param state   The parse state object.
     * @param node    The node to parse into.
     * @param content The RMC to parse from.
     * @return true if the prior separator was valid, false otherwise.
     */
    public final boolean validatePriorSeparator(SeparatedParseState state, MomNode node, ReadableMessageContent content) {
        if (!processInitialSeparator(node, content)) {
            return false;
        }
        if (_repeatSeparator == null) {
            return true;
        }
        String lastSeparator = state.getLastSeparatorParsed();
        if (node.getRepeatCount() > 0) {
            return _repeatSeparator.equals(lastSeparator);
        } else {
            return !_repeatSeparator.equals(lastSeparator);
        }
    }

    /**
     * Process a separator that follows a data element and may be part of a data element (e.g.
     * chameleons).
     *
     * @param owner   The reference to the owner of the associated node.
     * @param state   The parse state object.
     * @param node    The node to parse into.
     * @param content the RMC to parse from.
     */
    public final void processFollowingSeparator(DadNode owner, SeparatedParseState state, MomNode node,
                                                ReadableMessageContent content) throws CharacterCodingException {
        int endPayload = locateNextSeparator(owner, state, node, content);
        int endParcel = locateEndOfParcel(content, endPayload, state.getLastSeparatorParsed());
        node.foundByParser(endParcel, content.getPosition(), endPayload);
    }

    /**
     * Parse a simple component.
     *
     * @param owner         the reference to the owner of the associated node.
     * @param state         The parse state.
     * @param newNode       The SimpleNode which is being created.
     * @param messageContent the MessageContent to parse from.
     * @param fillChar      The filler character defined for this TBean (possibly <code>null</code>).
     * @throws CharacterCodingException Thrown if decode detects malformed, unmappable or too large
     *                                  sequence.
     */
    public final void parseSimpleComponent(DadNode owner, SeparatedParseState state, SimpleNode newNode,
                                           ReadableMessageContent messageContent, Character fillChar) throws CharacterCodingException {
        if (_releaseValue != null) {
            // The easiest case is the one where we have a release value. So do that one first and then
            // we can ignore it throughout the rest of the logic.
            readSimpleData(owner, state, newNode, messageContent, fillChar);
            processReleasedData(newNode, messageContent);
            return;
        }
        char quoteChar = getLeadingQuoteChar(messageContent);
        if (quoteChar == '\u0000') {
            // The data is not quoted. Hence, it is easy to parse
            readSimpleData(owner, state, newNode, messageContent, fillChar);
        } else {
            readQuotedData(owner, state, newNode, messageContent, quoteChar);
        }
    }

    /**
     * Write the data of a simple terminal component -- an attribute or a leaf element. This method
     * can handle any form of quoting, as required.
     *
     * @param node       The SimpleNode to be written.
     * @param alwaysQuote whether to always quote fields
     * @param wmc        The WritableMessageContent to write to.
     * @throws WriteMessageContentException Thrown if supplied implementation class throws an
     *                                      exception.
     */
    public final void formatSimpleComponent(SimpleNode node, boolean alwaysQuote, WritableMessageContent wmc)
            throws WriteMessageContentException {
        // A null value writes nothing.
        String value = node.getStringValue();
        if (value == null) {
            return;
        }
        List<String> separators = getActiveSeparators(node);
        if (_releaseValue != null) {
            if (valueContainsSpecial(value, separators)) {
                formatReleasedValue(wmc, value, separators);
            } else {
                wmc.append(value);
            }
            return;
        }
        
        // Determine which kind of quote character we need.
        String quote = null;
        switch (_typeOfQuoting) {
        case SINGLE_AND_DOUBLE:
            if (value.indexOf(DOUBLE_QUOTE_CHAR) != -1) {
                if (value.indexOf(SINGLE_QUOTE_CHAR) != -1) { // Both kinds of quote present
                    quote = DOUBLE_QUOTE;
                } else {
                    quote = SINGLE_QUOTE;
                }
            } else if (alwaysQuote || (value.indexOf(SINGLE_QUOTE_CHAR) != -1) || valueContainsSpecial(value, separators)) {
                quote = DOUBLE_QUOTE;
            }
            break;
        case DOUBLE_ONLY:
            if (alwaysQuote || (value.indexOf(DOUBLE_QUOTE_CHAR) != -1) || valueContainsSpecial(value, separators)) {
                quote = DOUBLE_QUOTE;
            }
            break;
        case SINGLE_ONLY:
            if (alwaysQuote || valueContainsSpecial(value, separators)) {
                quote = SINGLE_QUOTE;
            }
            break;
        default:
        }

        if (quote != null) {
            if (_typeOfQuoting == TypeOfQuoting.DOUBLE_ONLY) {
                value = StringUtils.replace(value, DOUBLE_QUOTE, STUFFED_QUOTE);
            }

            wmc.append(quote);
            wmc.append(value);
            wmc.append(quote);
        } else {
            wmc.append(value);
        }
    }

    /**
     * Cause the separator for this group to be included in the list of active separators in the 
     * data definition containing the data definition for this group and assocated with the
     * input argument.
     * 
     * @param node The node with which this separator list is associated
     */
    public final void addActiveSeparators(EmulatesMomNode node) {
        FormatContext fc = node.getFormatContext();
        if (fc == null) {
            throw new NullPointerException("Unable to get the format context");
        }
        fc.addActiveSeparator(_separator);
        if (_repeatSeparator != null) {
            fc.addActiveSeparator(_repeatSeparator);
        }
    }

    /**
     * Remove the active separators for this group, if any, from the list of active separators
     * for the data definition that is associated with the data definition containing this group.
     * 
     * @param node  The node associated with this separator list
     */
    public final void removeActiveSeparators(EmulatesMomNode node) {
        FormatContext fc = node.getFormatContext();
        if (fc == null) {
            throw new IllegalStateException("Unable to retrieve the format context from the Mom Node");
        }
        fc.removeActiveSeparator(_separator);
        if (_repeatSeparator != null) {
            fc.removeActiveSeparator(_repeatSeparator);
        }
    }

    /**
     * Format the initial separator for this group -- if any.
     *
     * @param wmc the WritableMessageContent to write to.
     * @throws WriteMessageContentException Thrown if our WritableMessageContent throws an exception.
     */
    public final void formatInitialSeparator(WritableMessageContent wmc) throws WriteMessageContentException {
        if (_initialOutputSeparatorMode != SeparatorMode.MANDATORY) {
            return;
        }
        wmc.append(_separator);
    }

    /**
     * Write this group's separator.
     *
     * @param wmc the WritableMessageContent to write to.
     * @throws WriteMessageContentException Thrown if our WritableMessageContent throws an exception.
     */
    public final void formatSimpleSeparator(WritableMessageContent wmc) throws WriteMessageContentException {
        wmc.append(_separator);
    }

    /**
     * Write this group's full separator -- separator (or repeat separator) and optional suffix.
     *
     * @param node The node being written.
     * @param wmc  the WritableMessageContent to write to.
     * @throws WriteMessageContentException Thrown if our WritableMessageContent throws an exception.
     */
    public final void formatFullSeparator(EmulatesMomNode node, WritableMessageContent wmc)
            throws WriteMessageContentException {
        String sep = _separator;
        if (_repeatSeparator != null) {
            if (node.getRepeatCount() > 0) {
                sep = _repeatSeparator;
            }
        }
        wmc.append(sep);
        if (_suffix != null) {
            wmc.append(_suffix);
        }
    }

    //
    //***** Implementation of Interface SymbioticGroupProcessor
    //
    /**
     * Validate the configuration information.
     *
     * @param configuration The TBean configuration information.
     */
    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        String sep = getStringFromConfig(configuration, NAME_SEPARATOR);
        if (sep != null && sep.length() < 1) {
            configuration.setPropertyUnusable(NAME_SEPARATOR, "must be specified");
        }
        String suffix = getStringFromConfig(configuration, NAME_SEPARATOR_SUFFIX);
        String peeked = getStringFromConfig(configuration, NAME_PEEKED_SEPARATOR);
        if (suffix != null && peeked != null) {
            String msg = "Properties are mutually exclusive";
            configuration.setPropertyUnusable(NAME_SEPARATOR_SUFFIX, msg);
            configuration.setPropertyUnusable(NAME_PEEKED_SEPARATOR, msg);
        }

        //
        //***** Check for mutual compatible of separator handling
        //
        String errIllegal = "Output separator cannot be optional";
        String errIncompatible = "Separator properties are incompatible";
        SeparatorMode input = getSeparatorMode(configuration, NAME_INITIAL_INPUT_SEPARATOR);
        SeparatorMode output = getSeparatorMode(configuration, NAME_INITIAL_OUTPUT_SEPARATOR);
        if (output == SeparatorMode.OPTIONAL) {
            configuration.setPropertyUnusable(NAME_INITIAL_OUTPUT_SEPARATOR, errIllegal);
        }
        if (input != output && input != SeparatorMode.OPTIONAL) {
            configuration.setPropertyUnusable(NAME_INITIAL_INPUT_SEPARATOR, errIncompatible);
            configuration.setPropertyUnusable(NAME_INITIAL_OUTPUT_SEPARATOR, errIncompatible);
        }

        input = getSeparatorMode(configuration, NAME_FINAL_INPUT_SEPARATOR);
        output = getSeparatorMode(configuration, NAME_FINAL_OUTPUT_SEPARATOR);
        if (output == SeparatorMode.OPTIONAL) {
            configuration.setPropertyUnusable(NAME_FINAL_OUTPUT_SEPARATOR, errIllegal);
        }
        if (input != output && input != SeparatorMode.OPTIONAL) {
            configuration.setPropertyUnusable(NAME_FINAL_INPUT_SEPARATOR, errIncompatible);
            configuration.setPropertyUnusable(NAME_FINAL_OUTPUT_SEPARATOR, errIncompatible);
        }

        //
        //***** Check that peeked separator and input final separator are compatible
        //
        if (((input == SeparatorMode.MANDATORY) && (peeked != null))) {
            configuration.setPropertyUnusable(NAME_PEEKED_SEPARATOR, errIncompatible);
            configuration.setPropertyUnusable(NAME_FINAL_INPUT_SEPARATOR, errIncompatible);
        }

        //
        //***** Make sure that we aren't a trailing group that requires a trailing separator and omits
        //***** trailing separators!
        //
        if (output == SeparatorMode.MANDATORY) {
            Boolean omit = (Boolean)configuration.getPropertyValue(NAME_OMIT_TRAILING_ABSENT_FIELDS);
            if (omit != null && omit) {
                String msg = "cannot output final separator if omitting trailing absent fields";
                configuration.setPropertyUnusable(NAME_FINAL_OUTPUT_SEPARATOR, msg);
                configuration.setPropertyUnusable(NAME_OMIT_TRAILING_ABSENT_FIELDS, msg);
            }
        }

        //
        //***** Handle strange combinations of separator and release char
        //
        String release = getStringFromConfig(configuration, NAME_RELEASE_CHAR);
        if (release != null) {
            if (release.length() != 1) {
                configuration.setPropertyUnusable(NAME_RELEASE_CHAR, "Release Character must be a single character");
            } else if (Character.isSpaceChar(release.charAt(0))) {
                configuration.setPropertyUnusable(NAME_RELEASE_CHAR, "Release Character cannot be space");
            } else if (sep != null && sep.contains(release)) {
                configuration.setPropertyUnusable(NAME_RELEASE_CHAR, "Release Character cannot appear in Separator");
            } else {
                // Release and quotes -- whatta mess!
                TypeOfQuoting quote = getTypeOfQuotingProperty(configuration);
                if (quote != TypeOfQuoting.NONE) {
                    String err = "If Release Character is specified, Type of Quoting must be None";
                    configuration.setPropertyUnusable(NAME_RELEASE_CHAR, err);
                    configuration.setPropertyUnusable(NAME_TYPE_OF_QUOTING, err);
                }
            }
        }
    }

    /**
     * Set TBean properties that are defined via the dialog panel.
     *
     * @param owner         Reference to the ConfigObject that owns these properties.
     * @param props         The properties map. This is a conceptual map, not a java.util.Properties
     *                      instance. The map will contain a key-value pair for each property defined by
     *                      this component of the FlexTrans framework.
     * @param configuration The configuration associated with the node.
     */
    @Override
    public void setProperties(ConfigObject owner, Map props, TBeanConfiguration configuration) {

        //
        //***** Get our separators -- separator must be defined and cannot be empty
        //
        _separator = getStringProperty(props, NAME_SEPARATOR);
        if (_separator != null) {
            String peekedSeparator = getStringProperty(props, NAME_PEEKED_SEPARATOR);
            if (peekedSeparator != null) {
                String sb = _separator + peekedSeparator;
                _sepAsArray = sb.toCharArray();
            } else {
                _sepAsArray = _separator.toCharArray();
            }
        }
        String suffix = getStringProperty(props, NAME_SEPARATOR_SUFFIX);
        if (suffix != null && suffix.length() > 0) {
            _suffix = suffix;
        }

        String repeat = getStringProperty(props, NAME_REPEAT_SEPARATOR);
        if (repeat != null && !repeat.equals(_separator)) {
            _repeatSeparator = repeat;
            _repeatAsArray = _repeatSeparator.toCharArray();
        }

        _initialInputSeparatorMode = getSeparatorMode(configuration, NAME_INITIAL_INPUT_SEPARATOR);
        _initialOutputSeparatorMode = getSeparatorMode(configuration, NAME_INITIAL_OUTPUT_SEPARATOR);
        _finalInputSeparatorMode = getSeparatorMode(configuration, NAME_FINAL_INPUT_SEPARATOR);
        _finalOutputSeparatorMode = getSeparatorMode(configuration, NAME_FINAL_OUTPUT_SEPARATOR);

        Boolean value = (Boolean)props.get(NAME_OMIT_TRAILING_ABSENT_FIELDS);
        _omitTrailingAbsentFields = (value != null && value);

        //
        //***** Handle quotes and release chars
        //
        _charactersRequireQuoting = "";
        String release = getStringProperty(props, NAME_RELEASE_CHAR);
        if (release != null) {
            _releaseValue = release;
            _releaseChar = release.charAt(0);
            _typeOfQuoting = TypeOfQuoting.NONE;
            _charactersRequireQuoting = _releaseValue;
        } else {
            _typeOfQuoting = getTypeOfQuotingProperty(configuration);
        }

        String additionalQuotes = getStringProperty(props, NAME_ADDITIONAL_CHARACTERS_TO_QUOTE);
        if (additionalQuotes != null) {
            _charactersRequireQuoting += StringUtils.interpEscapes(additionalQuotes);
        }
    }

    /**
     * Set TBean properties that must be set dynamically at time of parsing.
     *
     * @param rmc The rmc containing the input.
     */
    public void setDynamicParseProperties(ReadableMessageContent rmc) {
    }

    /**
     * Set TBean properties that must be set dynamically as mom node is being written.
     *
     * @param wmc The WritableMessageContent with which this group is associated
     */
    public void setDynamicFormatProperties(WritableMessageContent wmc) {
    }

    //
    //***** Private Methods
    //
    protected String getStringFromConfig(TBeanConfiguration config, String name) {
        Object prop = config.getPropertyValue(name);
        if (prop != null) {
            if (prop instanceof String) {
                return StringUtils.interpEscapes((String)prop);
            } else {
                config.setPropertyUnusable(name, "must be a string");
            }
        }
        return null;
    }

    protected String getStringProperty(Map properties, String name) {
        String prop = (String)properties.get(name);
        return prop == null ? null : StringUtils.interpEscapes(prop);
    }

    private SeparatorMode getSeparatorMode(TBeanConfiguration configuration, String name) {
        OptionPropertyValue opv = (OptionPropertyValue)configuration.getPropertyValue(name);
        return opv == null ? SeparatorMode.OPTIONAL : SeparatorMode.getOptionForUserText(opv.getValue());
    }

    private TypeOfQuoting getTypeOfQuotingProperty(TBeanConfiguration configuration) {
        OptionPropertyValue opv = (OptionPropertyValue)configuration.getPropertyValue(NAME_TYPE_OF_QUOTING);
        return opv == null ? TypeOfQuoting.NONE : TypeOfQuoting.getOptionForUserText(opv.getValue());
    }

    private void readSimpleData(DadNode owner, SeparatedParseState state, MomNode newNode, ReadableMessageContent rmc,
            Character fillChar) throws CharacterCodingException {
        int startPay = rmc.getPosition();
        int endPay = locateNextSeparator(owner, state, newNode, rmc);
        int endParcel = locateEndOfParcel(rmc, endPay, state.getLastSeparatorParsed());
        if (fillChar != null) {
            startPay = rmc.trimFieldLeft(startPay, endPay, fillChar);
            endPay = rmc.trimFieldRight(startPay, endPay, fillChar);
        }
        newNode.foundByParser(endParcel, startPay, endPay);
    }

    private void processReleasedData(MomNode newNode, ReadableMessageContent rmc) throws CharacterCodingException {
        String input = rmc.peekString(newNode.getPayloadStart(), newNode.getPayloadEnd());
        if (input.indexOf(_releaseChar) == -1 || !(newNode instanceof SimpleNode)) {
            return; // Nothing to unescape
        }
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (ch == _releaseChar && (i < input.length() - 1)) {
                i++;
                ch = input.charAt(i);
            }
            sb.append(ch);
        }
        ((SimpleNode)newNode).setPayloadDirectly(sb.toString());
    }

    private void readQuotedData(DadNode owner, SeparatedParseState state, MomNode newNode, ReadableMessageContent rmc,
            char quote) throws CharacterCodingException {
        StringBuilder moddedString = null;
        int startPay = rmc.getPosition();
        int startChunk = startPay;
        boolean looking = true;
        while (looking && !rmc.readExhausted()) {
            int quoteIdx = rmc.indexOf(quote);
            if (quoteIdx == -1) { // Valid state. Only an error if a closing quote not provided
                rmc.setPosition(rmc.getLimit());
            } else if (_typeOfQuoting == TypeOfQuoting.DOUBLE_ONLY) {
                // In the case of TypeOfQuoting of single or double, or single only, as soon
                // as we've located the quote a separator should follow immediately. In
                // the case of a DOUBLE_ONLY quoting, this isn't so. Quote characters can also
                // appear as stuffed quotes. Hence, we need to look-past if the next character
                // also matches the quote. If it does match then we've found a stuffed quote.
                //
                int lookPast = quoteIdx + 1;
                if (lookPast < rmc.getLimit() && rmc.peekChar(lookPast) == quote) {
                    // We have a stuffed quote. We need to copy all the data up to and including
                    // the first quote and set the position to be after the second quote character.
                    if (moddedString == null) {
                        moddedString = new StringBuilder();
                    }
                    moddedString.append(rmc.peekString(startChunk, lookPast));
                    rmc.setPosition(lookPast + 1);
                    startChunk = rmc.getPosition();
                } else { // We've reached the closing quote.
                    if (moddedString != null) {
                        moddedString.append(rmc.peekString(startChunk, quoteIdx));
                    }
                    rmc.setPosition(lookPast);
                    looking = false;
                }
            } else {
                // Set the position to move by one character past the quote character.
                rmc.setPosition(quoteIdx + 1);
                looking = false;
            }
        }
        if (looking) { // Reached end of buffer while still looking
            missingClosingQuote(newNode, rmc, moddedString, startChunk, startPay);
        } else {
            if (moddedString != null && newNode instanceof SimpleNode) {
                ((SimpleNode)newNode).setPayloadDirectly(moddedString.toString());
            }
            int endData = rmc.getPosition(); // endPay excludes the ending quote. endData doesn't
            int endPay = endData - 1;
            if (rmc.readExhausted()) {
                state.setSeparatorParsed(newNode, null);
                newNode.foundByParser(endData, startPay, endPay);
                if (_finalInputSeparatorMode == SeparatorMode.MANDATORY) {
                    newNode.addException(new ParseException(ERR_MISSING_FINAL_SEP, null));
                }
            } else if (validSeparatorFollows(owner, state, newNode, rmc)) {
                // The rmc position is now located after the separator
                newNode.foundByParser(rmc.getPosition(), startPay, endPay);
            } else {
                charsAfterSeparator(owner, state, newNode, rmc, startPay);
            }
        }
    }

    private void missingClosingQuote(MomNode node, ReadableMessageContent rmc, StringBuilder moddedString, int startChunk,
            int startPay) throws CharacterCodingException {
        int endPay = rmc.getPosition();
        if (moddedString != null) {
            if (endPay > startChunk) {
                moddedString.append(rmc.peekString(startChunk, endPay));
            }
            if (node instanceof SimpleNode) {
                ((SimpleNode)node).setPayloadDirectly(moddedString.toString());
            }
        }
        node.foundByParser(endPay, startPay, endPay);
        ParseException pe = new ParseException("Unmatched quote character", null);
        pe.setRmcOffset(node.getParcelStart());
        pe.setRmcLimit(endPay);
        node.addException(pe);
    }

    private boolean processInitialSeparator(MomNode newNode, ReadableMessageContent rmc) {
        //
        //***** Handle initial separator
        //
        if (_initialInputSeparatorMode == SeparatorMode.OMITTED) {
            return true;
        }
        if (newNode.getDefinitionIndex() <= 0 && newNode.getRepeatCount() <= 0) {
            // Consume the initial separator if present; its absence is only an error when mandatory
            int start = rmc.getPosition();
            int end = start + _separator.length();
            try {
                String tmp = rmc.peekString(start, end);
                if (_separator.equals(tmp)) {
                    rmc.setPosition(end);
                    return true;
                }
                return (_initialInputSeparatorMode != SeparatorMode.MANDATORY);
            } catch (CharacterCodingException ignore) {
                return false; // Not validated
            }
        }
        return true;
    }

    private boolean validSeparatorFollows(DadNode owner, SeparatedParseState state, MomNode node, ReadableMessageContent rmc)
            throws CharacterCodingException {
        int sepStart = rmc.getPosition();
        boolean follows = givenSeparatorFollows(state, node, rmc, _separator);
        if (!follows && (_repeatSeparator != null) && owner.getMaxOccurs().isRepeating()) {
            rmc.setPosition(sepStart);
            follows = givenSeparatorFollows(state, node, rmc, _repeatSeparator);
        }
        return follows;
    }

    private boolean givenSeparatorFollows(SeparatedParseState state, MomNode node, ReadableMessageContent rmc,
            String separator) throws CharacterCodingException {
        String peek = rmc.readString(separator.length());
        if (peek.equals(separator)) {
            state.setSeparatorParsed(node, separator);
            return true;
        }
        return false;
    }

    private void charsAfterSeparator(DadNode owner, SeparatedParseState state, MomNode newNode, ReadableMessageContent rmc,
            int startPay) throws CharacterCodingException {
        // Characters follow the closing quote before the next separator: take everything up to
        // that separator and flag the node.
        int endPay = locateNextSeparator(owner, state, newNode, rmc);
        int endData = locateEndOfParcel(rmc, endPay, state.getLastSeparatorParsed());
        rmc.setPosition(endData);
        newNode.foundByParser(endData, startPay, endPay);
        ParseException pe = new ParseException("Separator does not immediately follow quoted string", null);
        pe.setRmcOffset(newNode.getParcelStart());
        pe.setRmcLimit(endData);
        newNode.addException(pe);
    }

    private int locateNextSeparator(DadNode owner, SeparatedParseState state, MomNode node, ReadableMessageContent rmc)
            throws CharacterCodingException {
        int startData = rmc.getPosition();

        //
        //***** Find the nearest separator -- the regular separator takes precedence when both
        //***** occur at the same location
        //
        String separatorFound = null;
        int idx = findNearestSeparator(rmc, startData, _sepAsArray);
        if (idx != -1) {
            separatorFound = _separator;
        }
        if (_repeatSeparator != null) {
            Occurrence occ = owner.getMaxOccurs();
            if (occ.isRepeating()) {
                int rpt = findNearestSeparator(rmc, startData, _repeatAsArray);
                if (idx == -1 || (rpt != -1 && rpt < idx)) {
                    idx = rpt;
                    separatorFound = _repeatSeparator;
                }
            }
        }
        state.setSeparatorParsed(node, separatorFound); // OK if the value is null.

        if (idx == -1) {
            idx = rmc.getLimit();
            if (_finalInputSeparatorMode == SeparatorMode.MANDATORY) {
                node.addException(new ParseException(ERR_MISSING_FINAL_SEP, null));
            }
        }
        return idx;
    }

    private int findNearestSeparator(ReadableMessageContent rmc, int startPosition, char[] separator)
            throws CharacterCodingException {
        if (_releaseValue == null) {
            return rmc.indexOf(separator);
        }
        //
        //***** So we recognize a separator iff not preceded by a release character. There is no maximum
        //***** length for a field. Also, there is always a place for the release character. Put another
        //***** way, if a given release value appears in the field, then it must occur twice in sequence.
        //***** We can thus scan forward to find the next separator and then check to see if the
        //***** preceding character is the release. If it is, we can scan forward and find the next one.
        //***** The only tricky bit is that we can have 2 consecutive release characters followed by a
        //***** separator. Consequently, if there is an even number of preceding release characters, 
        //***** then there is no problem. If there is an odd number, however, we must keep scanning.
        //***** From the viewpoint of the caller, this general method should do nothing more messy than
        //***** find the next separator without having to back up the RMC.
        //
        int offset = rmc.indexOf(separator);
        if (offset > startPosition) {
            for (; offset != -1 && isReleased(rmc, startPosition, offset);
                    offset = rmc.indexOf(separator)) {
                rmc.setPosition(offset + 1);
            }
        }
        rmc.setPosition(startPosition);
        return offset;
    }

    private boolean isReleased(ReadableMessageContent rmc, int dataStart, int offset) throws CharacterCodingException {
        int back = offset - 1;
        while (back >= dataStart && rmc.peekChar(back) == _releaseChar) {
            back--;
        }
        ++back;
        return (((offset - back) % 2) == 1);
    }

    private int locateEndOfParcel(ReadableMessageContent rmc, int offset, String separator) throws CharacterCodingException {
        int end = offset;
        if (separator != null) {
            end += separator.length();
        }
        if (_suffix != null && rmc.getLimit() >= (end + _suffix.length())) {
            String peek = rmc.peekString(end, end + _suffix.length());
            if (_suffix.equals(peek)) {
                end += _suffix.length();
            }
        }
        return end;
    }

    private char getLeadingQuoteChar(ReadableMessageContent rmc) throws CharacterCodingException {
        char quoteChar = '\u0000';
        if (_typeOfQuoting != TypeOfQuoting.NONE) {
            int startData = rmc.getPosition();
            char ch = rmc.peekChar(startData);
            switch (ch) {
            case DOUBLE_QUOTE_CHAR:
                if (_typeOfQuoting != TypeOfQuoting.SINGLE_ONLY) {
                    quoteChar = ch;
                    startData++;
                    rmc.setPosition(startData);
                }
                break;
            case SINGLE_QUOTE_CHAR:
                if (_typeOfQuoting != TypeOfQuoting.DOUBLE_ONLY) {
                    quoteChar = ch;
                    startData++;
                    rmc.setPosition(startData);
                }
                break;
            default:
            }
        }
        return quoteChar;
    }

    private static List<String> getActiveSeparators(SimpleNode node) {
        // We need to do this in order to handle case where separators must be escaped
        FormatContext fc = node.getFormatContext();
        return (fc != null) ? fc.getActiveSeparatorList() : Collections.emptyList();
    }

    private void formatReleasedValue(WritableMessageContent wmc, String value, List<String> separators)
            throws WriteMessageContentException {
        // Allocate a string buffer of at least the same size
        StringBuilder sb = new StringBuilder(value.length());
        int offset = 0;
        while (offset < value.length()) {
            char c = value.charAt(offset);
            if (_charactersRequireQuoting.indexOf(c) > -1) {
                sb.append(_releaseChar);
                sb.append(c);
                ++offset;
                continue;
            }
            String separatorHere = separatorAtOffset(value, offset, c, separators);
            if (separatorHere != null) {
                sb.append(_releaseChar);
                sb.append(separatorHere);
                offset += separatorHere.length();
            } else {
                sb.append(c);
                ++offset;
            }
        }
        wmc.append(sb.toString());
    }

    private String separatorAtOffset(String value, int offset, char c, List<String> separators) {
        for (String sep : separators) {
            if (c == sep.charAt(0) && (offset + sep.length() <= value.length())) {
                int sx;
                for (sx = 1; sx < sep.length() && sep.charAt(sx) == value.charAt(offset + sx); sx++) {
                    // empty
                }
                if (sx == sep.length()) { // Matched the full string
                    return sep;
                }
            }
        }
        return null;
    }

    private boolean valueContainsSpecial(String value, List<String> separators) {
        for (String sep : separators) {
            if (value.contains(sep)) {
                return true;
            }
        }
        for (int x = 0; x < _charactersRequireQuoting.length(); x++) {
            if (value.indexOf(_charactersRequireQuoting.charAt(x)) != -1) {
                return true;
            }
        }
        return false;
    }
    
}
