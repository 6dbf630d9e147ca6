/*
 * Collects the unmasked exceptions of one node, or of every visited node in a subtree in walk
 * order, into an array.
 */
package com.zenvavio.transformer.mom;

import java.util.ArrayList;
import java.util.List;

/**
 * Find all MomNodeExceptions that satisfy a given ExceptionMask.
 */
class GetExceptionsPerformer extends ExceptionQueryPerformer<MomNodeException[], List<MomNodeException>> {
	@Override
	protected MomNodeException[] doSingleNode(MomNode that, ExceptionMask mask) {
		return that.nodeGetUnmaskedExceptions(mask);
	}

	@Override
	protected boolean doPreCallback(ComplexNode node, ExceptionMask mask, List<MomNodeException> intermediate,
			MomRecursion recursion) {
		// Nodes with a null or empty exception list are skipped before MomNode filters and appends
		// the rest.
		if (node._exceptionList != null && !node._exceptionList.isEmpty()) {
			MomNode.appendExceptionsForNode(intermediate, node, mask);
		}
		// Returns true for every complex node, so no branch is cut here.
		return true;
	}

	@Override
	protected void doPostCallback(ComplexNode node, ExceptionMask mask, List<MomNodeException> intermediate,
			MomRecursion recursion) {
	}

	@Override
	protected void doLeafCallback(SimpleNode node, ExceptionMask mask, List<MomNodeException> intermediate,
			MomRecursion recursion) {
		if (node._exceptionList != null && !node._exceptionList.isEmpty())
			MomNode.appendExceptionsForNode(intermediate, node, mask);
	}

	@Override
	protected List<MomNodeException> makeRecursionScratchpad() {
		return new ArrayList<>();
	}

	@Override
	protected MomNodeException[] getResult(List<MomNodeException> intermediate) {
		// An empty collection gives null, not an empty array, so callers must check for null.
		if (intermediate != null && !intermediate.isEmpty()) {
			MomNodeException[] ret = new MomNodeException[intermediate.size()];
			intermediate.toArray(ret);
			return ret;
		} else {
			return null;
		}
	}
}
