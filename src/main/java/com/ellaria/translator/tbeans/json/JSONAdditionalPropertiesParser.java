/*
 * Checks that a node fits the fixed shape this parser handles. The node must be an ELEMENT with
 * exactly one mandatory, unbounded child "items". The content of "items" must be a SEQUENCE or ALL
 * of exactly two children, "Name" and "Value", each occurring exactly once, with "Name" backed by
 * a string BOT. Within each level every rule is checked and each failure marks the configuration
 * unusable with its own message. A structural failure, however, skips all the checks nested below
 * it. Parsing and formatting are inherited from JSONParser.
 */
package com.ellaria.translator.tbeans.json;

import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.mom.bots.StringBOT;

public final class JSONAdditionalPropertiesParser extends JSONParser {

    static final public String ITEMS_NODE_NAME = "items";

    static final public String NAME_NODE_NAME = "Name";

    static final public String VALUE_NODE_NAME = "Value";

    @Override
    protected boolean schemaEquivalentCheck(DadNode node, TBeanConfiguration config) {
        // A null node returns false without recording a reason. Any other schema equivalent
        // records the reason below.
        if (node != null) {
            // 0: schema equivalent ELEMENT
            if (node.getSchemaEquivalentAsInt() == SchemaEquivalent.ELEMENT) {
                return true;
            }

            config.setReferenceUnusable("JSONAdditionalProperties Parser can only be used on a node with a Schema Equivalent of ELEMENT");
        }
        return false;
    }

    protected void extraValidateConfiguration(DadNode node, TBeanConfiguration config, ComplexContentInterface cci) {
        DadNode itemsNode = cci.dgetChildOfName(ITEMS_NODE_NAME);

        // Both the child count and the child name are checked, so a lone child with another name
        // and an extra sibling both fail. In either case the nested checks are skipped.
        if (cci.dgetChildCount() != 1 || null == itemsNode) {
            config.setReferenceUnusable("The Additional Properties element must have only 1 child named '" + ITEMS_NODE_NAME + "'");
        } else {
            // minOccurs must be exactly 1, so 0 fails, and maxOccurs must be unbounded, so a limit
            // of 5 fails.
            if (itemsNode.getMinOccurs().getValue() != 1) {
                config.setReferenceUnusable("The Additional Properties' child element " + "'" + ITEMS_NODE_NAME + "'" + " must be mandatory");
            }
            if (!itemsNode.getMaxOccurs().isUnbounded()) {
                config.setReferenceUnusable("The Additional Properties' child element " + "'" + ITEMS_NODE_NAME + "'" + " must be repeating (unlimited)");
            }

            ComplexContentInterface itemsNodeCCI = itemsNode.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
            // compositor 0 is SEQUENCE, 2 is ALL
            if (itemsNodeCCI == null
                    || itemsNodeCCI.dgetCompositor() == null
                    || itemsNodeCCI.dgetCompositor().asInt() != Compositor.SEQUENCE && itemsNodeCCI.dgetCompositor().asInt() != Compositor.ALL) {
                config.setReferenceUnusable("The Additional Properties' child element " + "'" + ITEMS_NODE_NAME + "'" + " must be a Complex Structure SEQUENCE or ALL");
            } else {
                DadNode nameNode = itemsNodeCCI.dgetChildOfName(NAME_NODE_NAME);
                DadNode valueNode = itemsNodeCCI.dgetChildOfName(VALUE_NODE_NAME);
                // Both the count of exactly two and the two names must hold before the occurrence
                // and type checks run.
                if (itemsNodeCCI.dgetChildCount() != 2 || nameNode == null || valueNode == null) {
                    config.setReferenceUnusable("The Additional Properties element must have 2 grandchildren named '" + NAME_NODE_NAME
                            + "' and '" + VALUE_NODE_NAME + "'");
                } else {
                    if (nameNode.getMinOccurs().getValue() != 1) {
                        config.setReferenceUnusable("The Additional Properties' grandchild element " + "'" + NAME_NODE_NAME + "'" + " must be mandatory");
                    }
                    if (nameNode.getMaxOccurs().getValue() != 1) {
                        config.setReferenceUnusable("The Additional Properties' grandchild element " + "'" + NAME_NODE_NAME + "'" + " must be non-repeating, having Max 1");
                    }
                    // "Name" must have a BOT whose adapter is a StringBOT. For "Value", only its
                    // occurrences are checked and its type is left open.
                    if (nameNode.dgetBOT() == null || !(nameNode.dgetBOT().getBOTValueAdapter() instanceof StringBOT)) {
                        config.setReferenceUnusable("The Additional Properties' grandchild element " + "'" + NAME_NODE_NAME + "'" + " must be a Simple BOT String");
                    }
                    if (valueNode.getMinOccurs().getValue() != 1) {
                        config.setReferenceUnusable("The Additional Properties' grandchild element " + "'" + VALUE_NODE_NAME + "'" + " must be mandatory");
                    }
                    if (valueNode.getMaxOccurs().getValue() != 1) {
                        config.setReferenceUnusable("The Additional Properties' grandchild element " + "'" + VALUE_NODE_NAME + "'" + " must be non-repeating, having Max 1");
                    }
                }
            }
        }
    }
}
