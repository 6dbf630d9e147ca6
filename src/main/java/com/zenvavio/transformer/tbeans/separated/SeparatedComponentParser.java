package com.zenvavio.transformer.tbeans.separated;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.nodewalker.AncestorNodes;
import com.zenvavio.transformer.dad.nodewalker.NodeCallback;
import com.zenvavio.transformer.dad.nodewalker.NodeWalker;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.util.StringUtils;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * A SeparatedComponentParser is responsible for parsing Leaf nodes (Simple and Complex) of a Separated-type MOM Tree.
 */
public class SeparatedComponentParser
        extends Parser {

    /**
     * Name of the Format Specification Property that holds the Fill Character
     */
    public static final String FILL_CHAR_NAME = "FillChar";

/**
 * Name of the Format Specification Property that holds a string representing field values that should be considered absent.
 */
    public static final String ABSENT_VALUE_NAME = "AbsentValue";
    /**
     * Name of the Format Specification Property that indicates whether output of strings should include quotes.
     */
    public static final String QUOTE_OUTPUT = "QuoteOutput";
    /**
     * Null means no fill character was configured, so parseSimpleComponent receives null rather
     * than a default character.
     */
    private Character _fillChar;
    /**
     * Stays null unless a non-empty AbsentValue is configured; an empty string is never stored, so
     * it can never match every empty field.
     */
    private String _absentValue;
    /**
     * True only when the QuoteOutput option resolves to ALWAYS; any other option, or no option,
     * leaves output unquoted.
     */
    protected boolean _alwaysQuoteOutput;

/**
     * Validate the configuration data of this SeparatedComponentParser
     * @param owner          Configuration object representing the Format Specification to be processed
     * @param configuration  holds the configuration data processed by this TBean
     */
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        coreComponentValidation(owner, configuration);
    }

    /**
     * Fields set here keep their previous values when a property is missing; only
     * _alwaysQuoteOutput is reset on every call.
     */
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        String propertyFillChar = (String) properties.get(FILL_CHAR_NAME);
         if (propertyFillChar != null) {
             // Only the first character after escape interpretation is kept. An empty FillChar
             // value would throw here, because validation only marks a wrong length unusable and
             // does not reject it.
             _fillChar = StringUtils.interpEscapes(propertyFillChar).charAt(0);
         }

         String absent = (String) properties.get(ABSENT_VALUE_NAME);
         if (absent != null) {
              // Escapes are interpreted before the empty check, so the stored value is the
              // interpreted text.
              absent = StringUtils.interpEscapes(absent);
              if (absent.length() > 0) {
                  _absentValue = absent;
             }
        }

        // QuoteOutput is read from the TBean configuration, not from the properties map used for
        // the other two settings.
        OptionPropertyValue opv = (OptionPropertyValue) configuration.getPropertyValue(QUOTE_OUTPUT);
        if (opv != null) {
            // getOptionForUserText is expected to throw on unknown text, in the same way as the
            // sibling option enums.
            QuoteOutput alwaysQuote = QuoteOutput.getOptionForUserText(opv.toString());
            _alwaysQuoteOutput = (alwaysQuote == QuoteOutput.ALWAYS);
        }
        else {
            _alwaysQuoteOutput = false;
        }
    }

    /**
     * Parse the data and return the success code
     * @param owner                  Configuration object representing the Format Specification to be processed
     * @param properties             (IGNORED) runtime properties that may be needed by this TBean
     * @param newNode                the node to be parsed
     * @param messageContent         the source message that will be parsed
     * @param isOnlyValidPossibility - set to true if this option is the only valid (but not necessarily required) option
     * @return return code
     * @throws MomNodeException          - if the parsers detect an error
     * @throws java.nio.charset.CharacterCodingException
     *          if encoding/decoding the data fails
     */
    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws MomNodeException,
                                                                                                                              CharacterCodingException {
        // The state and processor come from the enclosing separated group, so this parser keeps no
        // per-message state of its own.
        SeparatedParseState state = SeparatedGroupParser.getEffectiveParseState(newNode, this);
        SeparatedGroupProcessor groupProcessor = state.getProcessor();
        return parseComponent(owner, state, groupProcessor, newNode, messageContent, isOnlyValidPossibility);
    }

    public short getResultOfAttempt(DadNode owner, Map properties, ComplexNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
            throws MomNodeException, CharacterCodingException {
        return newNode.parseAttemptResult(messageContent);
    }

    /**
     * Format this Simple or Complex node, using the FormatSpecification, placing the result in the
     * WritableMessageContent
     * @param absentee          the unspecified Simple or Complex MOM node
     * @param repetition        (IGNORED) which repetition is being formatted (0 for non-repeating nodes)
     * @param maxRepeats        (IGNORED)
     * @param dadNode           the particular DadNode that is 'standing in for' this absent node
     * @param properties        (IGNORED) a set of name/value pairs that have been defined For this message production
     * @param messageContent    the returned (Writable) MessageContent
     * @throws com.zenvavio.transformer.mom.WriteMessageContentException
     *          if formatting fails (or is not possible)
     */
    public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode, Map properties, WritableMessageContent messageContent)
            throws WriteMessageContentException {

        // The effective format state is shared with sibling nodes, so writing a separator here
        // changes what they see next.
        SeparatedFormatState sfs = SeparatedGroupParser.getEffectiveFormatState(absentee, this);
        SeparatedGroupProcessor sgp = sfs.getProcessor();

        // test for the conditions that we do not output trailing absent fields - if those conditions
        // are true, we can exit at this point
        if (sgp.omitTrailingAbsentFields() && sfs.remainderIsAbsent(absentee, sgp._repeatSeparator != null)) {
            return;
        }

        // The separator is written before the absent value, so an absent field still takes its
        // position in the record.
        sfs.writeSeparationBefore(absentee, messageContent);

        // A configured AbsentValue replaces any formatting of children, even for a complex node.
        if (_absentValue != null) {
            messageContent.append(_absentValue);
        }
        else {
            // if the absent node is complex, then we format the absent children
            ComplexContentInterface cci = dadNode.dgetComplexContent(DadNode.RUNTIME_TREE);
            // Only a node with complex content gets its absent children formatted; an absent
            // simple node without AbsentValue writes only its separator.
            if (cci != null) {
                ComplexNode.formatChildrenOfAbsentNode(absentee, dadNode, messageContent);
            }
        }
     }

    /**
     * Some (eg XML) formats (or fields) require that something is written BEFORE the 
     * fields are formatted.  The TBean is encouraged to do that here.
     *
     * @param owner          (IGNORED) Configuration object representing the Format Specification to be processed
     * @param properties     (IGNORED) runtime properties that may be needed by this TBean
     * @param node
     * @param messageContent
     * @throws com.zenvavio.transformer.mom.WriteMessageContentException
     *          if there is a problem writing
     */
    public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent) throws WriteMessageContentException {
        SeparatedFormatState sfs = SeparatedGroupParser.getEffectiveFormatState(node, this);
        sfs.writeSeparationBefore(node, messageContent);
    }

    /**
     * Format a (simple) node
     * @param owner          (IGNORED) Configuration object representing the Format Specification to be processed
     * @param properties     (IGNORED) a set of name/value pairs that have been defined For this message production
     * @param node
     * @param messageContent A reference to the destination messageContent object passed on as part of the messageProduction call
     * @throws com.zenvavio.transformer.mom.WriteMessageContentException
     *          if there is a problem writing the data
     */
    public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent) throws WriteMessageContentException {
        SeparatedFormatState sfs = SeparatedGroupParser.getEffectiveFormatState(node, this);
        sfs.writeSeparationBefore(node, messageContent);

        SeparatedGroupProcessor sgp = sfs.getProcessor();
        sgp.formatSimpleComponent(node, _alwaysQuoteOutput, messageContent);
     }

    /**
     * Returns false only when there is no DadNode or an incompatible descendant exists. A bad
     * FillChar length only marks the property unusable and still returns true, so subclasses go on
     * validating.
     */
    protected boolean coreComponentValidation(ConfigObject owner, TBeanConfiguration configuration) {
        DadNode dn = ComponentDefinition.getDadNode(owner);
        if (dn == null) {
            return false;
        }

       // make sure that no descendant uses an incompatible parser
        if (hasRelationshipProblems(dn, configuration)) {
            return false;
        }

       // the fill character, if given, must be a single character
        String fill = getStringFromConfig(configuration, FILL_CHAR_NAME );
        if (fill != null) {
            if (fill.length() != 1) {
                configuration.setPropertyUnusable(FILL_CHAR_NAME, "Must be a single character");
            }
        }
        return true;
    }

    /**
     * Returns null both when the property is missing and when it is not a String; the second case
     * also marks the property unusable.
     */
    protected String getStringFromConfig(TBeanConfiguration config, String name) {
        Object prop = config.getPropertyValue(name);
        if (prop != null) {
            if (prop instanceof String) {
                return StringUtils.interpEscapes( (String) prop);
            }
            else {
                config.setPropertyUnusable(name, "must be a string");
            }
        }
        return null;
    }

    /**
     * Unlike getStringFromConfig, a non-String value here causes a ClassCastException rather than
     * being reported.
     */
    protected String getStringProperty(Map properties, String name) {
        String prop = (String) properties.get(name);
        return (prop == null) ? null : StringUtils.interpEscapes(prop);
    }

    /**
     * Walks the descendants; only the first offending node is recorded and reported.
     */
    private boolean hasRelationshipProblems(DadNode dn, TBeanConfiguration configuration) {
        ChildChecker cc = new ChildChecker(dn);
        NodeWalker.walk(dn, cc, DadNode.MAPPING_VIEW_TREE);
        if (cc._failNode != null) {
            configuration.setReferenceUnusable("Parser: " + configuration.getReference().getLocalName() + " Incompatible with Parser: " +
                                               cc._failNode.dgetFormatSpecifications().dgetParserInfo().getName() + " on node: " +
                                               cc._failNode.getName());
        }
        return (cc._failNode != null);
    }

    /**
     * Return codes as used here: 2 means a separation-rule failure, 5 means absent, 0 means a
     * parsed simple node, and 6 or 4 mean a complex node that is attached or unattached.
     */
    protected short parseComponent(DadNode owner,
                                   SeparatedParseState state,
                                   SeparatedGroupProcessor groupProcessor,
                                   MomNode newNode,
                                   ReadableMessageContent messageContent,
                                   boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {
        short result;

        // make sure that we are conforming to the separation rules
        if (!groupProcessor.validatePriorSeparator(state, newNode, messageContent)) {
            // The separator check comes before anything else, so the content is not parsed when
            // the separation rules fail.
            return ABSENT;
        }

        // if we are operating on a simple node, we simply get it and add it in
        if (newNode instanceof SimpleNode) {
            // A zero-length simple field is reported as absent, e.g. payload start 10 and end 10
            // gives 5.
            groupProcessor.parseSimpleComponent(owner, state, (SimpleNode) newNode, messageContent, _fillChar);
            // we return 'absent' if we get zero length simple fields
            result = (newNode.getPayloadStart() == newNode.getPayloadEnd()) ?
                     SKIP_EMPTY_PARCEL : PRESENT;
        }
        else {
            // A complex node only consumes its following separator here; its children are parsed
            // later.
            groupProcessor.processFollowingSeparator(owner, state, newNode, messageContent);
            // we may either be attached or unattached - CAN'T be attached if there are other options 
            result = isOnlyValidPossibility ? PRESENT_NOT_LAZY : ATTEMPT;
        }

        // now check for absent values
        if (_absentValue != null) {
            // This check runs for complex nodes too, so a complex node whose payload equals
            // AbsentValue is also reported as absent.
            String value = messageContent.peekString(newNode.getPayloadStart(), newNode.getPayloadEnd());
            if (_absentValue.equals(value)) {
                result = SKIP_EMPTY_PARCEL;
            }
        }
        return result;
	}


    // ------------ class that checks for problems in the children
    private class ChildChecker
        extends NodeCallback {

        private DadNode _rootNode;
        public DadNode _failNode;

        ChildChecker(DadNode root) {
            _rootNode = root;
            _failNode = null;
        }

        public boolean processPreChildren(DadNode node, AncestorNodes ancestors) {
            // if we've failed, we dont need to look any further
            if (_failNode != null) {
                // Once a failure is found, the rest of the walk is pruned.
                return false;
            }

            // if we've got a node in the tree that's not a candidate, we can safely return
            if (node instanceof ConfigObject) {
                if (((ConfigObject)node).isChildInError() ){
                    // Subtrees already in error are skipped so that they are not reported twice.
                    return false;
                }
            }


            // now we process the node in question ... if it is the 'root', however, we skip it
            if (node == _rootNode) {
                // The root is this component itself; it is skipped so that it does not flag itself
                // as nested.
                return true;
            }

            Parser p = node.dgetParser();
            // A content-delimited descendant ends the descent whether it fails or not; its
            // children are not checked.
            if ((p!= null) && p.isContentDelimited(node)) {
                if (p instanceof SeparatedComponentParser) {
                    // a nested separated component is not allowed
                    _failNode = node;
                }
                // either way we need to go no further
                return false;
            }
            // it wasn't content delimited - we need to process its children
            return true;
         }

        public void processLeaf(DadNode node, AncestorNodes ancestors) {
            if (_failNode != null) {
                return;
            }

            if (node instanceof ConfigObject) {
                if (((ConfigObject)node).isChildInError() ){
                    return ;
                }
            }

               // now we process the node in question ... if it is the 'root', however, we skip it
            if (node == _rootNode) {
                return;
            }

            // a leaf must be content delimited and must not be a separated component
            Parser p = node.dgetParser();
            // A leaf without a parser is accepted.
            if ((p != null) && (!p.isContentDelimited(node) || (p instanceof SeparatedComponentParser))) {
                _failNode = node;
            }
        }
    }
}
