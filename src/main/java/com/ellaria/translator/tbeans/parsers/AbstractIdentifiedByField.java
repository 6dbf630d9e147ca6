/*
 * Base for parsers that read their input from another field named by a path property, together
 * with static checks used while validating configuration. Each check reports a problem through the
 * TBeanConfiguration, either as an unusable reference or as an unusable property, and returns
 * false. Callers can therefore chain the checks with && and stop at the first failure.
 * assertIdentifiedFieldIsPrior walks the whole definition tree from its root with an OrderChecker
 * to find out whether the named field is reached before the owner. Subclasses supply configuration
 * validation, property setup and parsing.
 */
package com.ellaria.translator.tbeans.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.nodewalker.AncestorNodes;
import com.zenvavio.transformer.dad.nodewalker.NodeCallback;
import com.zenvavio.transformer.dad.nodewalker.NodeWalker;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public abstract class AbstractIdentifiedByField extends Parser
{
    public int instancePattern()
    {
        return CONTEXT_SPECIFIC;
    }

    public abstract void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration);

    public abstract void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration);

    
    public abstract short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException ;

    
    /**
     * A null result means the owner has no DadNode. In that case the reference is already marked
     * unusable, and the caller must stop, because the other checks dereference the node.
     */
    public static DadNode validateOwnerNode(ConfigObject owner, TBeanConfiguration configuration)
    {
        DadNode ownerNode = ComponentDefinition.getDadNode(owner);
        if (ownerNode == null)
        {
            configuration.setReferenceUnusable("Cannot be selected as a Default Parser");
        }
        return ownerNode;
    }

    /**
     * A node counts as complex when it has no effective BOT name. This is the exact inverse of
     * assertBOTNode, so at most one of the two can pass for a given node.
     */
    public static boolean assertComplexNode(DadNode ownerNode, TBeanConfiguration configuration)
    {
        String bot = ownerNode.dgetEffectiveBOTName();
        if (bot != null)
        {
            configuration.setReferenceUnusable("This parser can only be used on a complex node");
            return false;
        }
        return true;
    }
    /**
     * Passes only when the node's maximum occurrence is unbounded. Any fixed maximum, even a large
     * one, marks the reference unusable.
     */
    protected static boolean assertUnlimitedNode(DadNode ownerNode, TBeanConfiguration configuration) 
    {
        if (!ownerNode.getMaxOccurs().isUnbounded())
        {
            configuration.setReferenceUnusable("This parser can only be used on an Unlimited node");
            return false;
        }
        return true;
    }

    static boolean assertBOTNode(DadNode ownerNode, TBeanConfiguration configuration)
    {
        String bot = ownerNode.dgetEffectiveBOTName();
        if (bot == null)
        {
            configuration.setReferenceUnusable("This parser can only be used on a BOT node");
            return false;
        }
        return true;
    }

    /**
     * An invalid minimum occurrence counts as optional. For example, minOccurs 0 gives false and
     * minOccurs 1 gives true.
     */
    protected static boolean isMandatory(DadNode ownerNode)
    {
        Occurrence minOccurs = ownerNode.getMinOccurs();
        return minOccurs.isValid() && minOccurs.getValue() != 0;
    }

    /**
     * Requires the node addressed by the property's path to have both minimum and maximum
     * occurrence equal to 1. For example, min 1 with max 3, or min 0 with max 1, marks the
     * property unusable. The caller decides when this rule applies.
     */
    static boolean assertIdentifiedFieldMandAndSingle(DadNode ownerNode, TBeanConfiguration configuration, String fieldName)
    {
        Path path = (Path) configuration.getPropertyValue(fieldName);// Assumes
                                                                     // that the
                                                                     // PropertyDefinition
                                                                     // is of
                                                                     // type
                                                                     // Path
        DadNode otherDadNode = path.getAddressee();
		if (otherDadNode.getMinOccurs().getValue() == 1 && otherDadNode.getMaxOccurs().getValue() == 1)
        {
            return true;
        }
        else
        {
            configuration.setPropertyUnusable(fieldName, "Identified field must be a single occurrence and mandatory if the node using it is mandatory");
            return false;
        }
    }

    /**
     * A defaulted property is rejected before its path is read, so only an explicitly set field is
     * ever put through the order check.
     */
    public static boolean assertIdentifiedFieldIsPrior(DadNode ownerNode, TBeanConfiguration configuration, String fieldName)
    {
        if (configuration.propertyIsDefault(fieldName))
        {
            configuration.setReferenceUnusable("This parser requires an explicit field - '" + fieldName + "' cannot use a default setting");
            return false;
        }
        Path path = (Path) configuration.getPropertyValue(fieldName);// Assumes
                                                                     // that the
                                                                     // PropertyDefinition
                                                                     // is of
                                                                     // type
                                                                     // Path
        DadNode otherDadNode = path.getAddressee();
        // Climbs to the root so that the walk covers both nodes wherever they sit in the tree.
        DadNode root = ownerNode;
        while (root.getParentDadNode() != null)
        {
            root = root.getParentDadNode();
        }
        // The identified field is the source node and the owner is the node being parsed. The
        // order of these two arguments decides which node yields TRUE and which yields FALSE.
        OrderChecker orderChecker = new OrderChecker(otherDadNode, ownerNode);
        NodeWalker.walk(root, orderChecker, (short) 3);
        // If the walk meets neither node, _outOfOrder stays null. Boolean.TRUE.equals treats that
        // case as in order.
        if (Boolean.TRUE.equals(orderChecker._outOfOrder))
        {
            configuration.setPropertyUnusable(fieldName, "Field must be earlier in the message");
            return false;
        }
        return true;
    }

    /**
     * Records which of two nodes the tree walk reaches first: TRUE when it reaches the owner
     * first, FALSE when it reaches the identified field first, and null when it reaches neither.
     */
    private static class OrderChecker extends NodeCallback
    {
        @Override
        public boolean processPreChildren(DadNode node, AncestorNodes ancestors)
        {
            return check(node);
        }

        @Override
        public void processLeaf(DadNode node, AncestorNodes ancestors)
        {
            check(node);
        }

        /**
         * Returns false once a match is found or a result is already set; otherwise it returns
         * true. For example, if the field is nested inside the owner, the owner is met in
         * processPreChildren before its children are visited, so the result is TRUE (out of
         * order).
         */
        private boolean check(DadNode node)
        {
            // The first match wins, so nodes visited later cannot change the result.
            if (_outOfOrder != null)
            {
                return false;
            }
            // The owner is tested before the source node. As a result, a path that addresses the
            // owner itself counts as out of order.
            if (node == _node)
            {
                _outOfOrder = Boolean.TRUE;
                return false;
            }
            if (node == _sourceNode)
            {
                _outOfOrder = Boolean.FALSE;
                return false;
            }
            return true;
        }

        private OrderChecker(DadNode sourceNode, DadNode node)
        {
            _sourceNode = sourceNode;
            _node = node;
        }

        /**
         * Tri-state result, where null means undecided.
         */
        private Boolean _outOfOrder;
        private DadNode _sourceNode;
        private DadNode _node;
    }
}
