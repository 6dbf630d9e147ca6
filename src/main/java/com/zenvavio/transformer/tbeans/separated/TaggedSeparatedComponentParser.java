package com.zenvavio.transformer.tbeans.separated;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;

import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A TaggedSeparatedComponentParser is responsible for parsing tagged leaf nodes (Simple and Complex) of a Separated-type MOM Tree.
 */

public class TaggedSeparatedComponentParser
        extends SeparatedComponentParser {

    /**
     * Name of the Tag property associated with Format Specifications being parsed by a Tagged Parser
     */
    public static final String NAME_TAG = "Tag";

    /**
     * Set only from the runtime properties; it stays null if the property is missing, even after
     * validation has flagged the tag.
     */
    private String _tag;

    /**
     * Validate the configuration data of this parser
     * @param owner          Configuration object representing the Format Specification to be processed
     * @param configuration           holds the configuration data processed by this TBean
     */
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        // The tag is checked only when the core validation passed, so one problem is reported at a
        // time.
        if (coreComponentValidation(owner, configuration)) {
            // the tag must be specified
            String tag = getStringFromConfig(configuration, NAME_TAG);
            // A component requires a tag, unlike the tagged group, where the tag may be omitted.
            if ((tag == null) || (tag.length() < 1)) {
                configuration.setPropertyUnusable(NAME_TAG, "must be specified");
            }
        }
    }

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);
        _tag = getStringProperty(properties, NAME_TAG);
    }

    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
            throws MomNodeException, CharacterCodingException {
        SeparatedParseState state = SeparatedGroupParser.getEffectiveParseState(newNode, this);
        // Throws if this component is not inside a group of tagged nodes.
        GroupOfTaggedProcessor processor = state.getTaggedProcessor();

        // make sure that the tag matches
        if (!processor.processTag(messageContent, _tag)) {
            // A tag mismatch returns 2 before any separator or content is read.
            return ABSENT;
        }

        // now we do the same thing that we do in the separated component parser
        parseComponent(owner, state, processor, newNode, messageContent, isOnlyValidPossibility);

        // however, if we get a complex node, then we always want to attach it to the structure so that
        // we can continue processing children
        return ((newNode instanceof ComplexNode) ?
                PRESENT_NOT_LAZY :
                PRESENT);
    }

    /**
     * Format this Simple or Complex node, using the FormatSpecification, placing the result in the
     * WritableMessageContent
     * @param absentee          the unspecified Simple or Complex MOM node
     * @param repetition        which repetition is being formatted (0 for non-repeating nodes)
     * @param maxRepeats        the maximum number of repeats
     * @param dadNode           the particular DadNode that is 'standing in for' this absent node
     * @param properties        a set of name/value pairs that have been defined For this message production
     * @param messageContent    the returned (Writable) MessageContent
     * @throws com.zenvavio.transformer.mom.WriteMessageContentException
     *          if formatting fails (or is not possible)
     */
    public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode, Map properties, WritableMessageContent messageContent)
            throws WriteMessageContentException {
        //  for a tagged formatter we DON'T format absent things
    }

    /**
     * Some (eg XML) formats (or fields) require that something is written before the
     * fields are formatted.  The TBean is encouraged to do that here.
     *
     * @param owner          Configuration object representing the Format Specification to be processed
     * @param properties     runtime properties that may be needed by this TBean
     * @param node
     * @param messageContent
     * @throws com.zenvavio.transformer.mom.WriteMessageContentException
     *
     */
    public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException {
        // The separator and tag are written in one step, so the shared separator state is not used
        // here.
        GroupOfTaggedProcessor.formatSeparatorAndTag(this, node, _tag, messageContent);
    }

    /**
     * Format a (simple) node
     * @param owner          Configuration object representing the Format Specification to be processed
     * @param properties     a set of name/value pairs that have been defined For this message production
     * @param node
     * @param messageContent A reference to the destination messageContent object passed on as part of the messageProduction call
     * @throws com.zenvavio.transformer.mom.WriteMessageContentException
     *          if there is a problem writing the data
     */
    public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException {
        //  for a tagged formatter we format the separator, tag, and then just format the field
        GroupOfTaggedProcessor processor = GroupOfTaggedProcessor.formatSeparatorAndTag(this, node, _tag, messageContent);
        // Uses the processor returned after writing the separator and tag, so the field follows
        // its tag directly.
        processor.formatSimpleComponent(node, _alwaysQuoteOutput, messageContent);
    }

    public String getTagForDisplay(FormatSpecifications fs) {
        return _tag;
    }

    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
        if (key == FormatSpecificationTraitKey.TAG) {
            // This cast is unchecked; it is only valid because TAG is the one key answered, and
            // its type is String.
            return (T) _tag;
        }
        else {
            return null;
        }
    }

    public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
        // The map is rebuilt on every call and may hold a null tag.
        Map map = new HashMap();
        map.put(FormatSpecificationTraitKey.TAG, _tag);
        return map;
    }
}
