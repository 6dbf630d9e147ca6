/*
 * Stands in for a node absent from the tree. It records the root and parent it would hang from,
 * its DadNode definition, and the child definition index it fills. The format context is always
 * read through the parent.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.DadNode;

/**
 * placeholder for absent nodes.
 *
 */
public class AbsentMomNodePlaceholder implements EmulatesMomNode {

	public AbsentMomNodePlaceholder(EmulatesMomNode parent, DadNode dad, int child) {
		// The root is read from the parent, so a null parent fails here with a
		// NullPointerException.
		_root = parent.getRoot();
		_parent = parent;
		_dadNode = dad;
		_myDefinitionIndex = child;
		// Starts at -1 until setRepeatCount assigns a repetition.
		_repetition = -1;
	}
	public final MomNode getRoot() {
		return _root;
	}

   public final EmulatesMomNode getParent() {
      return _parent;
   }

   public final DadNode getDadNode() {
      return _dadNode;
   }

	public int getDefinitionIndex() {
		return _myDefinitionIndex;
	}

	public void setRepeatCount(int value) {
		_repetition = value;
	}

	public int getRepeatCount() {
		return _repetition;
	}

    public FormatContext getFormatContext() {
		return _parent.getFormatContext();
	}

	private MomNode _root;
	private EmulatesMomNode _parent;
	private DadNode _dadNode;
	private int _myDefinitionIndex;
	private int _repetition;
}
