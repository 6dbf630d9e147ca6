/*
 * Answers whether a node, or any node in its subtree, has an unmasked exception. The subtree walk
 * stops at the first hit by storing TRUE in the one-element scratchpad and calling setFinished on
 * the recursion.
 */
package com.zenvavio.transformer.mom;

class HasExceptionsPerformer extends ExceptionQueryPerformer<Boolean,Boolean[]> {
    @Override
    protected Boolean doSingleNode(MomNode that, ExceptionMask mask) { return that.nodeHasUnmaskedExceptions(mask); }
    @Override
    protected boolean doPreCallback(ComplexNode node, ExceptionMask mask, Boolean[] intermediate, MomRecursion recursion) {
        if (node.nodeHasUnmaskedExceptions(mask)){
            intermediate[0] = Boolean.TRUE;
            recursion.setFinished();
        }
        return true;
    }
    @Override
    protected void doPostCallback(ComplexNode node, ExceptionMask mask, Boolean[] intermediate, MomRecursion recursion) {}
    @Override
    protected void doLeafCallback(SimpleNode node, ExceptionMask mask, Boolean[] intermediate, MomRecursion recursion) {
        if (node.nodeHasUnmaskedExceptions(mask)){
            intermediate[0] = Boolean.TRUE;
            recursion.setFinished();
        }
    }
    @Override
    protected Boolean[] makeRecursionScratchpad() { return new Boolean[] {Boolean.FALSE}; }
    @Override
    protected Boolean getResult(Boolean[] recursionScratchpad) {
        return recursionScratchpad[0];
    }
}
