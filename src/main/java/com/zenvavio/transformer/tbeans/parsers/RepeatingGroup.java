/*
 * Parses a complex node whose number of repetitions is taken from a count field read earlier in
 * the message. validateConfiguration requires the owner to be complex and unlimited, with the
 * count field positioned before it. setProperties builds a ParseAssistant that resolves the count
 * field's path and this node's child index under its DAD parent. On the first repetition, parse
 * asks the assistant to set the parent's minimum and maximum repeats for that child to the count.
 * A missing count field or a zero count makes the group ABSENT; otherwise the node is marked found
 * at the current position without reading content.
 */
package com.zenvavio.transformer.tbeans.parsers;

import com.ellaria.translator.tbeans.parsers.AbstractIdentifiedByField;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;

import java.math.BigInteger;
import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class RepeatingGroup extends AbstractIdentifiedByField {
    public static final String REPEAT_COUNT_NAME = "repeatCountField";
    /**
     * Created in setProperties, which must run before parse.
     */
    private ParseAssistant _assistant;

    
    @Override
    public boolean isContentDelimited(DadNode owner) {
        return false; 
    }

    
    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        // Each later check runs only if the earlier ones succeeded.
        DadNode ownerNode = validateOwnerNode(owner, configuration);
        if (ownerNode == null)
            return;
        if (!assertComplexNode(ownerNode, configuration))
            return;
        if (!assertUnlimitedNode(ownerNode, configuration))
            return;
        assertIdentifiedFieldIsPrior(ownerNode, configuration, REPEAT_COUNT_NAME);
    }

    
    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        _assistant = new ParseAssistant(owner, properties, configuration);
    }

    
    @Override
    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {
        short result = _assistant.setRepeatsRange(newNode);
        if (result == PRESENT) {
            newNode.foundByParser(-1, messageContent.getPosition(), -1);
        }
        return result;
    }


    
    public static class ParseAssistant {

        /**
         * Finds the repeat-count field relative to a given message node.
         */
        private TargetNodeProvider _repeatCountProvider;
        /**
         * Position of this node among its DAD parent's children, used to address its repeat limits
         * on the parent message node.
         */
        private int _childIndex;

        
        public ParseAssistant(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
            _repeatCountProvider = new TargetNodeProvider(
                configuration.getPropertyDefinition(REPEAT_COUNT_NAME),
                (Path) properties.get(REPEAT_COUNT_NAME),
                owner
            );
            
            DadNode dn = ComponentDefinition.getDadNode(owner);
            DadNode dadParent = dn.getParentDadNode();
            // Without a parent there is no place to set repeat limits, so setup fails at once.
            if (dadParent == null) {
                throw new IllegalStateException("The parent node cannot be found");
            }
            _childIndex = dadParent.dgetComplexContent(DadNode.RUNTIME_TREE).dgetIndexOfChild(dn);
        }


        
        public short setRepeatsRange(MomNode newNode) throws MomNodeException {
            // A value of 1 marks the first repetition of this child under its parent.
            int currentRepeats = newNode.getParent().getCurrentRepeats(_childIndex);
            // The repeat range is fixed from the count field on the first repetition only
            if (currentRepeats == 1) {
                // The count field must be a simple node; if it cannot be found, the group is
                // treated as absent.
                SimpleNode repeatField = (SimpleNode) _repeatCountProvider.getTargetNode(newNode);
                if (repeatField == null) {
                    return ABSENT;
                }
                Object o = repeatField.getObjectValue();
                if (o == null) {
                    throw new ParseException("Repeat count field does not specify an integer value", repeatField.getBotException());
                }

                // The value is cast to BigInteger, and intValue keeps only its low 32 bits. A
                // count of 3 sets both min and max to 3, so exactly three repetitions are
                // expected.
                final int repeatCount = ((BigInteger) o).intValue();

                // A zero count means the group does not occur at all.
                if (repeatCount == 0) {
                    return ABSENT;
                }
                try {
                    newNode.getParent().setMinRepeats(_childIndex, repeatCount);
                    newNode.getParent().setMaxRepeats(_childIndex, new Occurrence(repeatCount));
                } catch (IllegalArgumentException e) {
                    throw new ParseException(e.getMessage(), null);
                }
            }
            // Later repetitions return PRESENT without reading the count again and rely on the
            // range set on the first one.
            return PRESENT;
        }
    }
}
