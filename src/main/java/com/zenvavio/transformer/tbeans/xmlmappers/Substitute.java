package com.zenvavio.transformer.tbeans.xmlmappers;

/**
 * This handles the substitution of the element of a mom node
 */
public class Substitute extends NarrowDadNode {
    /**
     * Uses the element behaviour, so the node's element is substituted.
     */
    protected NarrowingTBeanBehaviour getBehaviour() {
        return NarrowingTBeanBehaviour.ELEMENT_BEHAVIOUR;
    }
}
