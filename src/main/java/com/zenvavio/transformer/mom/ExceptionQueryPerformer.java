/*
 * Template for exception queries on a MomNode, run either on the node alone or over its whole
 * subtree. Subclasses supply the per-node callbacks, a scratchpad and result extraction. perform
 * drives the walk while holding the tree root's lock. Structure is checked first unless the mask
 * hides StructureExceptions or the node's structure validity is already established.
 */
package com.zenvavio.transformer.mom;

abstract class ExceptionQueryPerformer<T, U> {
	protected abstract T doSingleNode(MomNode that, ExceptionMask mask);

	protected abstract boolean doPreCallback(ComplexNode node, ExceptionMask mask, U intermediate,
			MomRecursion recursion);

	protected abstract void doPostCallback(ComplexNode node, ExceptionMask mask, U intermediate,
			MomRecursion recursion);

	protected abstract void doLeafCallback(SimpleNode node, ExceptionMask mask, U intermediate, MomRecursion recursion);

	protected abstract U makeRecursionScratchpad();

	protected abstract T getResult(U intermediate);

	protected T perform(final MomNode that, boolean doSubtree, final ExceptionMask mask) {
		synchronized (that._root) {
			// A null mask counts as revealing everything, StructureExceptions included.
			boolean includesStructureExceptions = mask == null || !mask.masks(StructureException.class);
			boolean checkStructure = includesStructureExceptions && !that.structureValidityIsEstablished();
			if (doSubtree) {
				if (checkStructure) {
					that.validateStructure(); // internally expands
				} else {
					// Without a structure check the subtree still needs expanding before the walk.
					that.doExpand(true, true);
				}
				final U intermediate = makeRecursionScratchpad();
				MomRecursion recursive = new MomRecursion() {
					@Override
					public boolean preCallback(ComplexNode origin, ComplexNode node) {
						// For nodes flagged as never having had exceptions, the subclass callback
						// is skipped and false goes back to the recursion.
						if (!node._hasEverHadExceptions) {
							return false;
						}
						return doPreCallback(node, mask, intermediate, this);
					}

					@Override
					public void postCallback(ComplexNode origin, ComplexNode node) {
						doPostCallback(node, mask, intermediate, this);
					}

					@Override
					public void leafCallback(ComplexNode origin, SimpleNode node) {
						doLeafCallback(node, mask, intermediate, this);
					}
				};
				recursive.recurse(that);
				return getResult(intermediate);
			}
			// Single-node path: expands only this node and uses retrospective validation instead
			// of a subtree check.
			that.doExpand(false, false);
			if (checkStructure) {
				that.doRetrospectiveValidation();
			}
			return doSingleNode(that, mask);
		}
	}
}
