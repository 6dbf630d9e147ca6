package com.zenvavio.transformer.tbeans.separated;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.FormatStateStack;
import com.zenvavio.transformer.mom.IFormatState;
import com.zenvavio.transformer.mom.IParseState;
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
import com.zenvavio.transformer.tbeans.separated.SeparatedFormatState.InitialSeparatorState;
import com.zenvavio.util.StringUtils;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * Abstract superclass for group parsers that must handle all or none of the
 * separated message types.
 */
public abstract class AbstractSeparatedGroupParser extends SymbioticGroupParser<SeparatedGroupProcessor>
{

    /**
     * Creates a new instance from the data given.
     * 
     * @param acceptableChildren
     *            the classes supported for children.
     * @param processor
     *            handles the delimiting of messages.
     */
    protected AbstractSeparatedGroupParser(Class[] acceptableChildren, SeparatedGroupProcessor processor)
    {
        // The processor holds the separator settings. Property handling is delegated to it.
        super(acceptableChildren, processor);
    }

    /**
     * Obtain the group function for this instance and set it's properties as
     * described.
     * 
     * @param owner
     *            New owner of this.
     * @param properties
     *            the properties will be a map of the property values indexexed
     *            by the names of the properties.
     * @param configuration
     *            details of the purpose this TBean is put to. This is available
     *            within a run to allow for context specific argument
     *            interpretation.
     */
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        getProcessor().setProperties(owner, properties, configuration);
    }

    /**
     * See base class for documentation. Here we ensure that when we start to
     * parse a particular group (of separated components) we find the correct
     * separator. The return code depends on whether we were the only
     * possibility for the parsing run.
     * 
     */
    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
            throws MomNodeException, CharacterCodingException
    {
        // The previous parser may put up a state for enclosing parsers to
        // use this. The state may or may not belong to us so we have to check
        // whether it effects us or not.

        SeparatedParseState state = peekParseState(newNode);
        // An enclosing state left on the stack belongs to us only if enclosingStateAppliesToMe
        // agrees. Otherwise this group starts a fresh context.
        if (enclosingStateAppliesToMe(state, newNode))
        {
            final SeparatedGroupProcessor groupProcessor = state.getProcessor();
            // If the separator expected before this group is not found, the method returns 2 and
            // pushes no state.
            if (!groupProcessor.validatePriorSeparator(state, newNode, messageContent))
            {
                return ABSENT;
            }
            // The separator is consumed before this group's own state is pushed, so the enclosing
            // processor handles it.
            groupProcessor.processFollowingSeparator(owner, state, newNode, messageContent);
        }
        else
        {
            // No enclosing state: record the current position as the start.
            newNode.foundByParser(-1, messageContent.getPosition(), -1);

        }
        // Regardless push Group Parse State on to the stack.
        pushGroupParseState(newNode, messageContent);

        // Returns 6 when this was the only valid possibility and 4 otherwise. Callers tell the two
        // success cases apart by this value.
        return isOnlyValidPossibility ? PRESENT_NOT_LAZY : ATTEMPT;
    }

    /**
     * The absentee should write the appropriate separators etc. using
     * outputSeparator.
     * 
     */
    public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode, Map properties,
            WritableMessageContent messageContent) throws WriteMessageContentException
    {
        // In the case of an absent group any trailing absent separated
        // fields are omitted.
        final SeparatedFormatState formatState = peekFormatState(absentee);
        // With no enclosing state there is nothing to omit, and the absent group is written in
        // full.
        if (formatState != null)
        {

            SeparatedGroupProcessor sgp = formatState.getProcessor();

            // Trailing absent content is written as nothing at all, not even separators, when the
            // processor allows omission and everything after this node is absent.
            if (sgp.omitTrailingAbsentFields() && formatState.remainderIsAbsent(absentee, sgp._repeatSeparator != null))
            {
                return;
            }
        }
        // In the case of an absent group the following steps are taken:
        // 1. Write separation before - if the enclosing state applies.
        // 2. Push format state onto stack.
        // 3. Recurse
        // 4. Remove active separators.

        InitialSeparatorState mode = InitialSeparatorState.FIRST_IN_FIRST_ITERATION;
        // formatState may be null here. enclosingStateAppliesToMe must then return false, or
        // writeSeparationBefore would throw NullPointerException.
        if (enclosingStateAppliesToMe(formatState, absentee))
        {
            formatState.writeSeparationBefore(absentee, messageContent);
        }
        else
        {
            // A repeat after the first one needs the subsequent-iteration mode, so the group's own
            // leading separator is written.
            if (absentee.getRepeatCount() > 0)
            {
                mode = InitialSeparatorState.FIRST_IN_SUBSEQUENT_ITERATION;
            }
        }

        // The state must be pushed before the children are formatted, because they look it up on
        // the stack to write their separators.
        pushGroupFormatState(absentee, messageContent, mode);
        ComplexNode.formatChildrenOfAbsentNode(absentee, dadNode, messageContent);
        
        SeparatedGroupProcessor myProc = getProcessor();
        // The closing separator is written while this group's state is still on the stack, before
        // it is popped.
        if (myProc.finalOutputSeparatorMandatory())
        {
            myProc.formatSimpleSeparator(messageContent);
        }        
        
        // Pops the state pushed above and removes its separators. This must balance
        // pushGroupFormatState or the stack drifts.
        SeparatedFormatState sfs = (SeparatedFormatState) FormatStateStack.popState(absentee);
        sfs.getProcessor().removeActiveSeparators(absentee);

    }

    /**
     * Positive-group counterpart of formatAbsent steps 1 and 2. It is paired with
     * formatAfterChildren, which pops the state.
     */
    public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException
    {
        // In the case of a positive group we write separation before the
        // component.

        InitialSeparatorState mode = InitialSeparatorState.FIRST_IN_FIRST_ITERATION;
        SeparatedFormatState state = peekFormatState(node);
        if (enclosingStateAppliesToMe(state, node))
        {
            state.writeSeparationBefore(node, messageContent);
        }
        else
        {
            if (node.getRepeatCount() > 0)
            {
                mode = InitialSeparatorState.FIRST_IN_SUBSEQUENT_ITERATION;
            }
        }

        pushGroupFormatState(node, messageContent, mode);
    }

    /**
     * Writes the optional closing separator, then pops the state pushed in formatBeforeChildren.
     */
    public void formatAfterChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException
    {
        SeparatedGroupProcessor sgp = getProcessor();
        if (sgp.finalOutputSeparatorMandatory())
        {
            sgp.formatSimpleSeparator(messageContent);
        }
        SeparatedFormatState sfs = (SeparatedFormatState) FormatStateStack.popState(node);
        sfs.getProcessor().removeActiveSeparators(node);
    }

    /**
     * Peeks at the parse state on the Parse Stack. If no state is found null is
     * returned. If a state is found but is not an group state, an exception is
     * thrown.
     * 
     * @param node
     *            Your identity or rather the identity of the node whose
     *            children you are in this relationship with.
     * @return The parse state or null.
     */
    protected SeparatedParseState peekParseState(MomNode node)
    {
        // Only separated states may be on the stack. Any other kind means a mixed parser tree and
        // is an error.
        IParseState state = ParseStateStack.peekState(node);
        if (state != null && !(state instanceof SeparatedParseState))
        {
            throw new IllegalStateException("Unexpected Group On Stack");
        }
        return (SeparatedParseState) state;
    }

    /**
     * Peek at the format state on the state stack. If no state is found null
     * is returned. If a state is found but is not a separated group state, an
     * exception is thrown.
     * 
     * @param node
     *            the node you are offering to.
     * @return the format state or null.
     */
    protected SeparatedFormatState peekFormatState(EmulatesMomNode node)
    {
        IFormatState state = FormatStateStack.peekState(node);
        if (state != null && !(state instanceof SeparatedFormatState))
        {
            throw new IllegalStateException("Unexpected Group On Stack");
        }
        return (SeparatedFormatState) state;
    }

    /**
     * Lookup the parse state stack and derive the effective parse state
     * attributes.
     * 
     * @param node
     *            node for which we are searching context.
     * @param onBehalfOf
     *            Identifies the Parser hierarchically above who is requesting
     *            this value.
     * @return the effective separated parse state.
     */
    public static SeparatedParseState getEffectiveParseState(MomNode node, Parser onBehalfOf)
    {
        // STATE_MAKER is used to build a state when none is found up the stack. Any other result
        // type is an error.
        final SymbioticParseState ps = getEffectiveParseState(node, onBehalfOf, SeparatedParseState.STATE_MAKER);
        if (ps instanceof SeparatedParseState)
        {
            return (SeparatedParseState) ps;
        }
        throw new IllegalStateException("Unexpected Parse Stack Entry");
    }

    /**
     * Peek at the format state stack and deduce the required attributes.
     * 
     * @param node
     *            the node we are looking up the tree to find parent effecting
     *            state.
     * @param onBehalfOf
     *            the parser that we are checking on behalf.
     * @return the effective separated format state.
     */
    public static SeparatedFormatState getEffectiveFormatState(EmulatesMomNode node, Parser onBehalfOf)
    {
        SymbioticFormatState fs = getEffectiveFormatState(node, onBehalfOf, SeparatedFormatState.STATE_MAKER);

        if (fs instanceof SeparatedFormatState)
        {
            return (SeparatedFormatState) fs;
        }
        throw new IllegalStateException("Unexpected Format Stack Entry");
    }

    /** 
     * Extract a non null string value from the properties.
     * @param config specification of properties.
     * @param name the name of the property to extract.
     * @return the non null string value or null if not found.
     */
    protected String getStringFromConfig(TBeanConfiguration config, String name)
    {
        Object prop = config.getPropertyValue(name);
        if (prop != null)
        {
            if (prop instanceof String)
            {
                // Escapes in the string are interpreted before it is returned. A non-string value
                // marks the property unusable and yields null.
                return StringUtils.interpEscapes((String) prop);
            }
            config.setPropertyUnusable(name, "must be a string");
        }
        return null;
    }

    /**
     * Extract a non null string value from the properties. The value should be
     * a string.
     * 
     * @param properties
     *            properties listed.
     * @param name
     *            the name of the property to extract.
     * @return the non null string value or null if not found.
     */
    protected String getStringProperty(Map properties, String name)
    {
        // A non-string value throws ClassCastException here, unlike getStringFromConfig.
        String prop = (String) properties.get(name);
        return prop == null ? null : StringUtils.interpEscapes(prop);
    }

    /**
     * Some compositors cannot hold groups of flexi fields options.
     * 
     * @param comp
     *            the proposed owner.
     * @return true if the compositor will not accept us.
     */
    protected boolean isProhibitedCompositor(Compositor comp)
    {
        // Compositor code 1 is the only one rejected.
        return comp.asInt() == Compositor.CHOICE;
    }

    /**
     * Create a new parse state and push it on the stack.
     * 
     * @param newNode
     *            the node to provide the context.
     * @param rmc
     *            provide the current reading position.
     */
    protected void pushGroupParseState(MomNode newNode, ReadableMessageContent rmc)
    {
        final SeparatedGroupProcessor sgp = getProcessor();
        // Dynamic properties are set from the current content before the state is made, so the
        // state takes them up.
        sgp.setDynamicParseProperties(rmc);
        SymbioticParseState state = SeparatedParseState.STATE_MAKER.makeParseState(newNode, sgp);
        ParseStateStack.pushState(newNode, state);
    }

    /**
     * Push a Group Format State onto the Stack.
     * 
     * @param newNode
     *            The group node we will be pushing the state held within.
     * @param mode
     *            Mode This describes self state of the group.
     * @param wmc
     *            the message content being written.
     */
    protected void pushGroupFormatState(EmulatesMomNode newNode, WritableMessageContent wmc, InitialSeparatorState mode)
    {
        final SeparatedGroupProcessor sgp = getProcessor();
        sgp.setDynamicFormatProperties(wmc);
        SeparatedFormatState sfs = (SeparatedFormatState) SeparatedFormatState.STATE_MAKER.makeFormatState(newNode, sgp);
        sfs.setMode(mode);
        FormatStateStack.pushState(newNode, sfs);
        // Separators are made active only after the push. removeActiveSeparators undoes this when
        // the state is popped.
        sgp.addActiveSeparators(newNode);

    }

}
