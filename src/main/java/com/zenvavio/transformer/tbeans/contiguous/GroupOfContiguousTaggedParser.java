/*
 * Makes the group parser for a tagged contiguous layout, in which each child item starts with a
 * tag and runs until the next recognised tag. The parser owns one TaggedContiguousProcessor,
 * configured through setProperties, and exposes it to its TaggedContiguousComponentParser children
 * through state objects it pushes for the group node. Parsing pushes a TaggedContiguousParseState
 * and records the group's start at the current read position. Formatting pushes a
 * TaggedContiguousFormatState before the children and pops it after them, so formatBeforeChildren
 * and formatAfterChildren must be called in pairs. Children reach the processor through the static
 * getEffective lookups.
 */
package com.zenvavio.transformer.tbeans.contiguous;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.FormatStateStack;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseStateStack;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SymbioticFormatState;
import com.zenvavio.transformer.mom.SymbioticParseState;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.SymbioticGroupParser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class GroupOfContiguousTaggedParser
        extends SymbioticGroupParser<TaggedContiguousProcessor> {

    /**
     * Only the component parser class is listed, and acceptAsLeafParser makes the same check.
     */
    private static final Class[] ACCEPTABLE_CHILDREN = {TaggedContiguousComponentParser.class};

    public GroupOfContiguousTaggedParser() {
        // One processor is created per group parser, and every parse or format state this parser
        // pushes shares it.
        super(ACCEPTABLE_CHILDREN, new TaggedContiguousProcessor());
    }


    public int instancePattern() {
        return CONTEXT_SPECIFIC;
    }

    public void setProperties(ConfigObject currentConfig, Map properties, TBeanConfiguration tBeanConfig) {
        // TagPrefix and TagSuffix belong to the processor, so the whole property map goes to it.
        getProcessor().setProperties(currentConfig, properties, tBeanConfig);
    }

    public short parse(
            DadNode currentDefinition,
            Map properties,
            MomNode newNode,
            ReadableMessageContent messageContent,
            boolean isOnlyValidPossibility)
            throws ReadableMessageContent.UnderflowException, CharacterCodingException, MomNodeException {

        // The state must be on the stack before children parse, because each child finds the
        // processor through getEffectiveParseState.
        pushGroupParseState(newNode);
        // Only the payload start, taken from the current read position, is known here; the ends
        // stay -1, matching the argument order the component parser uses (parcel end, payload
        // start, payload end).
        newNode.foundByParser(
                -1,
                messageContent.getPosition(),
                -1);

        // The group reads nothing itself, so the result depends only on isOnlyValidPossibility and
        // never on the message content.
        return (isOnlyValidPossibility ? PRESENT_NOT_LAZY : ATTEMPT);
    }

    public void formatBeforeChildren(DadNode currentDefinition, Map properties, ComplexNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException {
        // Pushing before the children lets each child's format lookup find this group's processor.
        pushGroupFormatState(node);
    }

    public void formatAfterChildren(DadNode currentDefinition, Map properties, ComplexNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException {
        // Pops the state pushed in formatBeforeChildren; without this, later lookups would still
        // see this group's state.
        FormatStateStack.popState(node);
    }

    /**
     * Throws IllegalStateException when the effective state belongs to a different kind of group
     * processor.
     */
    public static TaggedContiguousParseState getEffectiveParseState(MomNode node, Parser onBehalfOf) {
        SymbioticParseState ps = getEffectiveParseState(node, onBehalfOf, TaggedContiguousParseState.STATE_MAKER);
        if (ps instanceof TaggedContiguousParseState)
            return (TaggedContiguousParseState) ps;
        throw new IllegalStateException("Unexpected Parse Stack Entry");
    }

    public static TaggedContiguousFormatState getEffectiveFormatState(EmulatesMomNode node, Parser onBehalfOf) {
        SymbioticFormatState fs = getEffectiveFormatState(node, onBehalfOf, TaggedContiguousFormatState.STATE_MAKER);
        if (fs instanceof TaggedContiguousFormatState)
            return (TaggedContiguousFormatState) fs;
        throw new IllegalStateException("Unexpected Format Stack Entry");
    }

    /**
     * Any compositor is accepted.
     */
    protected boolean isProhibitedCompositor(Compositor comp) {
        return false;
    }

    /**
     * Uses equals rather than isAssignableFrom, so subclasses of the component parser are not
     * accepted.
     */
    protected boolean acceptAsLeafParser(Class clazz) {
        return (clazz.equals(TaggedContiguousComponentParser.class));
    }

    protected void pushGroupParseState(MomNode newNode) {
        // STATE_MAKER rejects any other processor type, but the constructor always supplies a
        // TaggedContiguousProcessor.
        SymbioticParseState state = TaggedContiguousParseState.STATE_MAKER.makeParseState(newNode, getProcessor());
        ParseStateStack.pushState(newNode, state);
    }

    protected void pushGroupFormatState(EmulatesMomNode newNode) {
        SymbioticFormatState fs = TaggedContiguousFormatState.STATE_MAKER.makeFormatState(newNode, getProcessor());
        FormatStateStack.pushState(newNode, fs);
    }


}
