package com.zenvavio.transformer.tbeans.xmlmappers;

/**
 * This sets the type of a mom node
 */
public class SetType extends NarrowDadNode {
    /**
     * Uses the type behaviour, so the node's type is narrowed.
     */
    protected NarrowingTBeanBehaviour getBehaviour() {
        return NarrowingTBeanBehaviour.TYPE_BEHAVIOUR;
    }
}
