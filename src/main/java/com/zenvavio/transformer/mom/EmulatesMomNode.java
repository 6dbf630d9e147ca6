package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.DadNode;

/**
 * Implemented by any class which wishes to stand in for a MomNode.
 */
public interface EmulatesMomNode {
	/**
	 * Get the MomTree root.
	 */
	public MomNode getRoot();

	/**
	 * Get parent which is an EmulatesMomNode
	 */
	public EmulatesMomNode getParent();

	/**
	 * Returns the underlying DadNode if this EmulatesMomNode has one.
	 */
	public DadNode getDadNode();

	/**
	 * Get parent-specific definition index.
	 */
	public int getDefinitionIndex();

	/**
	 * Get repeat count.
	 */
	public int getRepeatCount();

	/**
	 * May return null when no format operation is active for the tree.
	 */
	public FormatContext getFormatContext();
}
