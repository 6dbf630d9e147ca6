/*
 * Builds a text report of unmasked exceptions. Each reported node gets a line with its name and
 * tag, plus a 1-based repeat index for repeating non-root nodes, followed by its exceptions,
 * indented by ".." per level. In a subtree walk, ancestors are printed lazily, only once a
 * descendant has exceptions. The scratchpad tracks the next depth still to print and the current
 * indent.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.DadNode;

public class GetExceptionReportPerformer extends
		ExceptionQueryPerformer<String, GetExceptionReportPerformer.ExceptionReportScratchpad> {
	@Override
	protected String doSingleNode(MomNode that, ExceptionMask mask) {
		StringBuilder r = new StringBuilder();
		doOneNode(that, mask, 0, "", r);
		return trimFinal(r);
	}

	@Override
	protected boolean doPreCallback(ComplexNode node, ExceptionMask mask, ExceptionReportScratchpad intermediate,
			MomRecursion recursion) {
		preCallbackWorker(node, recursion, intermediate, mask);
		return true;
	}

	@Override
	protected void doPostCallback(ComplexNode node, ExceptionMask mask, ExceptionReportScratchpad intermediate,
			MomRecursion recursion) {
		postCallbackWorker(recursion, intermediate);
	}

	@Override
	protected void doLeafCallback(SimpleNode node, ExceptionMask mask, ExceptionReportScratchpad intermediate,
			MomRecursion recursion) {
		preCallbackWorker(node, recursion, intermediate, mask);
		postCallbackWorker(recursion, intermediate);
	}

	@Override
	protected ExceptionReportScratchpad makeRecursionScratchpad() {
		return new ExceptionReportScratchpad();
	}

	@Override
	protected String getResult(ExceptionReportScratchpad intermediate) {
		return trimFinal(intermediate._report);
	}

	/**
	 * Drops the final character, the last appended newline; e.g. "A\n..err\n\n" becomes
	 * "A\n..err\n".
	 */
	private String trimFinal(StringBuilder sb) {
		if (sb.length() > 0)
			return sb.substring(0, sb.length() - 1);
		else
			return sb.toString();
	}

	private void doOneNode(MomNode node, ExceptionMask mask, int depth, String nameIndentString, StringBuilder sb) {
		// The repeat number from cnsRepeatNumberOf is taken as 0-based, so adding 1 prints the
		// first repeat as [1].
		int POSITIONRULE = 1; // repeats are numbered starting with 1
		DadNode dn = node._dadNode;
		// A node without unmasked exceptions writes nothing, not even its name.
		if (node.nodeHasUnmaskedExceptions(mask)) {
			sb.append(nameIndentString);
			sb.append(dn.getNameAndTag());
			if (depth > 0 && dn.getMaxOccurs().isRepeating()) { // root node has no repeat index
				sb.append("[");
				sb.append(node._parent.cnsRepeatNumberOf(node._myDefinitionIndex, node) + POSITIONRULE);
				sb.append("]");
			}
			sb.append('\n');
			String exIndentString = nameIndentString + "..";
			for (MomNodeException mne : node.nodeGetUnmaskedExceptions(mask)) {
				// Paths are hidden because the indented ancestor lines already show where each
				// exception sits.
				sb.append(mne.getFullReport(exIndentString, MomNodeException.HIDE_PATH));
				sb.append("\n\n");
			}
		}
	}

	private void preCallbackWorker(MomNode node, MomRecursion recursion, ExceptionReportScratchpad intermediate,
			ExceptionMask mask) {
		int depth = recursion.getDepth();
		if (node.nodeHasUnmaskedExceptions(mask)) {
			int POSITIONRULE = 1;
			StringBuilder sb = intermediate._report;
			// report the not yet reported ancestors first
			while (intermediate._nextReportDepth < depth) {
				sb.append(intermediate._nameIndentationString);
				MomNode oneUp = recursion.getAncestor(intermediate._nextReportDepth);
				sb.append(oneUp._dadNode.getNameAndTag());
				if (intermediate._nextReportDepth > 0 && oneUp._dadNode.getMaxOccurs().isRepeating()) { // root node has no repeat index
					sb.append("[");
					int repeatNo = oneUp._parent.cnsRepeatNumberOf(oneUp._myDefinitionIndex, oneUp);
					sb.append(repeatNo + POSITIONRULE);
					sb.append("]");
				}
				sb.append('\n');
				intermediate._nameIndentationString += "..";
				++intermediate._nextReportDepth;
			}
			doOneNode(node, mask, depth, intermediate._nameIndentationString, sb);
			// Counts this node as printed, so its descendants indent one level deeper and do not
			// reprint it.
			intermediate._nameIndentationString += "..";
			++intermediate._nextReportDepth;
		}
	}

	private void postCallbackWorker(MomRecursion recursion, ExceptionReportScratchpad intermediate) {
		// On leaving a node, one indent level is removed only if that node was printed, which
		// holds exactly when the printed depth has passed its own; this restores the indent for
		// its siblings.
		if (intermediate._nextReportDepth > recursion.getDepth()) {
			intermediate._nameIndentationString = intermediate._nameIndentationString.substring(2);
			--intermediate._nextReportDepth;
		}
	}

	protected static class ExceptionReportScratchpad {
		StringBuilder _report = new StringBuilder();
		int _nextReportDepth = 0;
		String _nameIndentationString = "";
	}
}
