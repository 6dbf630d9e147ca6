package com.zenvavio.transformer.util;

/**
 * <p>
 * An interface for callbacks in doing recursions through a {@link NestedMap}
 * </p>
 */
public interface NestedMapRecursion {

    /**
     * to be called on a branch before the "recursor" descends to its
     * first child
     * 
     * @param nestedMap
     *            the map that is the parent of <code>namepathNode</code>
     * @param namepathNode
     *            the node that is the opening point of the recursion at the
     *            current call
     * @return <code>true</code> if the <code>namepathNode</code> should be
     *         recursed into, otherwise (<code>false</code> result)
     *         <code>post</code> callback will not be called either
     */
    boolean branchPreCallback(NestedMap nestedMap, NestedMap namepathNode);

    /**
     * to be called on a branch after the "recursor" ascends from its last child
     * (Provided that <code>pre</code> did <b>not</b> return <code>false</code>)
     * 
     * @param nestedMap
     *            the map that is the parent of <code>namepathNode</code>
     * @param namepathNode
     *            the node that is the opening point of the recursion at the
     *            current call
     */
    void branchPostCallback(NestedMap nestedMap, NestedMap namepathNode);

    /**
     * to be called on leaves
     * 
     * @param nestedMap
     *            the map that is the parent of <code>namepathNode</code>
     * @param namepathNode
     *            the node that is the opening point of the recursion at the
     *            current call
     */
    void leafCallback(NestedMap nestedMap, NestedMapElement namepathNode);

}
