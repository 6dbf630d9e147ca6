/*
 * Classifies where a message node sits in its parent's definition, using the parent's compositor
 * and the node's definition index. A node with later siblings in a sequence is REGULAR, a choice
 * branch other than the last is SIMPLE_CHOICE, and other cases are END_OF_SEQUENCE. When a node is
 * last in a sequence, the check moves up to the parent and repeats, so the answer comes from the
 * nearest ancestor that still has following siblings.
 */
package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;

public enum DefinedPosition {

    REGULAR, END_OF_SEQUENCE, SIMPLE_CHOICE;
    
    public static DefinedPosition effectiveDefinitionPosition(MomNode n) {
        ComplexNode parent = n.getParent();
        if(n.getParent() == null) {
            return END_OF_SEQUENCE;
        }
        ComplexContentInterface cci = parent.getDadNode().dgetComplexContent(DadNode.RUNTIME_TREE);
        int comp = cci.dgetCompositor().asInt();
        // 0 = sequence, 1 = choice, 2 = all
        switch(comp) {
            case Compositor.SEQUENCE: {
                // An index below childCount - 1 means later siblings exist. With 3 children,
                // indices 0 and 1 give REGULAR, while index 2 moves up the hierarchy.
                if(n.getDefinitionIndex() < cci.dgetChildCount() - 1) {
                    return REGULAR;
                }
                else {
                    return positionInSequenceHierarchy(parent);
                }
            }
            case Compositor.CHOICE: {
                if(n.getDefinitionIndex() < cci.dgetChildCount() - 1) {
                    return SIMPLE_CHOICE;
                }
                else {
                    return END_OF_SEQUENCE;
                }
            }
            case Compositor.ALL: {
                return END_OF_SEQUENCE;
            }
            default:
                return REGULAR;
        }
    }
    
    private static DefinedPosition positionInSequenceHierarchy(ComplexNode n) {
        ComplexNode parent = n.getParent();
        if(parent == null) {
            return END_OF_SEQUENCE;
        }
        ComplexContentInterface cci = parent.getDadNode().dgetComplexContent(DadNode.RUNTIME_TREE);
        int comp = cci.dgetCompositor().asInt();
        switch(comp) {
            case Compositor.SEQUENCE: {
                if(n.getDefinitionIndex() < cci.dgetChildCount() - 1) {
                    return REGULAR;
                }
                else {
                    return positionInSequenceHierarchy(parent);
                }
            }
            // In the upward walk, any choice or all ancestor ends the walk at END_OF_SEQUENCE
            // whatever the index, unlike the top-level choice case.
            case Compositor.CHOICE:
            case Compositor.ALL: {
                return END_OF_SEQUENCE;
            }
            default:
                return REGULAR;
        }
    }
}
