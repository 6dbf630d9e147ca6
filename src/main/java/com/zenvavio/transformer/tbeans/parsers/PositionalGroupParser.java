/*
 * Parses a group (complex node) by position: it consumes no content itself, marks the node as
 * found at the current read position and leaves the outcome to the node's children.
 * validateConfiguration marks the reference unusable when the owning DAD node has no compositor.
 * setProperties reads the empty-behaviour option; when it is ABSENT, parse always returns ATTEMPT,
 * and getResultOfAttempt then asks the complex node for the result of parsing its children. On
 * output nothing is written for the group itself, and formatAbsent hands the absent node's
 * children to ComplexNode.
 */
package com.zenvavio.transformer.tbeans.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.TBeanConfiguration;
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

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class PositionalGroupParser extends Parser {
    public static final String NAME_EMPTY_BEHAVIOUR = "MandatoryButEmptyBehaviour";
    public static final String OPT_ABSENT = "ABSENT"; 
    
    /**
     * Set by setProperties when the empty-behaviour option is ABSENT, and forces parse to return
     * ATTEMPT even when the group is the only valid possibility.
     */
    private boolean _forceCheckChildren = false;

    @Override
    public boolean isContentDelimited(DadNode owner) {
        return false;
    }

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        DadNode dn = ComponentDefinition.getDadNode(owner);
        
        
        // A null DAD node is left unflagged; only a resolved node without a compositor is marked
        // unusable.
        if( dn == null )
            ;
        else if( DadNodeUtils.dgetCompositor(dn) == null )
            configuration.setReferenceUnusable("Can only be used on a complex node");
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        final OptionPropertyValue empty = (OptionPropertyValue) configuration.getPropertyValue(NAME_EMPTY_BEHAVIOUR);
        
        // Any other option value, or no value at all, leaves the flag at its default of false.
        if( empty != null && OPT_ABSENT.equals( empty.value ))
            _forceCheckChildren = true;
    }

    @Override
    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent,
                   boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {
        
        
        
        
        // Only the start position is recorded; the first and third arguments, which other parsers
        // here fill with end positions, are -1 because the group reads nothing itself.
        newNode.foundByParser(-1, messageContent.getPosition(), -1);
        // The children only need checking when other possibilities exist or empty groups count as absent
        return isOnlyValidPossibility && !_forceCheckChildren
            ? PRESENT
            : ATTEMPT;
    }

    @Override
    public short getResultOfAttempt(DadNode owner, Map properties, ComplexNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {
        
        // The result comes entirely from the complex node's evaluation of the content against its
        // children.
        return newNode.parseAttemptResult(messageContent);
    }

    @Override
    public void formatAbsent (EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode, Map properties, WritableMessageContent wmc) throws WriteMessageContentException {
        // An absent group produces output only through its children.
        ComplexNode.formatChildrenOfAbsentNode(absentee, dadNode, wmc);
    }

    
    
    /**
     * Left empty because a group has no simple value of its own to write.
     */
    @Override
    public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException {
    }
}
