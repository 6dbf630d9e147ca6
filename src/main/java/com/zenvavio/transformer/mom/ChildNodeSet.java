package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.DadNode;

/**
 * Represents the set of child nodes sharing one definition.
 */
public class ChildNodeSet implements IChildNodeSet {

	/**
	 * childIndex selects which child definition of the parent this set covers.
	 */
	public ChildNodeSet(ComplexNode parent, int childIndex) {
		if (parent == null) throw new IllegalArgumentException("parent cannot be null");
		_parent= parent;
		_index = childIndex;
	}

	public DadNode getDadNode() { return _parent._complexDef.dgetChild(_index); }


	/**
	 * Return a reference to the repetition (defaulting to 0) of the child for the child's _definition. May return nil.
	 */
	public MomNode getChild (int rpt) {
		return _parent.doGetChild(_index,rpt);
	}



	public int getRepeatCount () { return _parent.cnsGetRepeatCount(_index); }

	/**
	 * Returns the ordinal position of the existing  _node within the list of repetitions of _definition,
	 * if found. Otherwise it returns -1.
	 */
	public int indexOfChild ( MomNode child ) {
		// Locks on the parent's root so the repetition list cannot change while it is searched.
		synchronized (_parent._root) {
			return _parent.cnsRepeatNumberOf( _index, child );
		}
	}



	/**
	 * Repeat _node.  Do not cause _node to contain any data in itself.  The update will be placed in the queue and
	 * acted upon later by a MomNodeUpdateService.
	 * PRECONDITION: The parent is either the root, or else it has been created but not positioned (ie appended,
	 * inserted, prepended).  This is to prevent a child from ever trying to use a service that isn't available.
	 */
	public MomNode createAndAppendChild (ExceptionMask mask ) throws MomNodeException {
		return _parent.doCreateAndAppendChild( _index, mask );
	}

	/**
	 * Create a new _node from _definition at the passed index.  Do not cause _node to contain any data in itself.
	 * The update will be placed in the queue and  acted upon later by a MomNodeUpdateService.
	 * If rpt is greater than the last current  repetition plus one, nils will be inserted to pad out the list with
	 * empty repetitions. These pads  will be corrected by a later call on the UpdateQueue.
	 */
	public MomNode createChild (int rpt, ExceptionMask mask ) throws MomNodeException {
		return _parent.doCreateChild( _index, rpt, mask );
	}

		/**
		 * Append _node to the end of the nodes to be represented by _definition.  NOTE: this will not affect the
		 * _repeat count int.  A  MomService should not introduce discrepancies between _repeatCount and
		 * _repeatChildren.size.  If the existing  setAtRepeatCount was nil (while _repeatCount was greater than
		 * _repeatChildren.size) then it will be replaced.
		 * <P>Roughly equivalent to adding a 'new' blessed node. The _repeated version may pad the array with blessed nils. A blessed
		 * nil will have a reference to the repeated _node but no data except the delimiters. It does not set the
		 * ancestor relationship.
		 */
	public void appendChild ( MomNode child, ExceptionMask mask ) throws MomNodeException {
		_parent.appendChild( child, _index, mask );
	}

	/**
	 * Add _node to repeat _definition at index.  NOTE: this will not affect  the _repeat count int which may be correct or not.
	 * It does not set the ancestor  relationship.  it will not remove the nil already there--just jam this node in the middle.
	 * A MomService should not introduce discrepancies between _repeatCount and _repeatChildren.size.  If the
	 * existing  setAtRepeatCount was nil (while _repeatCount was greater than _repeatChildren.size) then it will be  replaced.
	 */
	public void addChild (MomNode child, int rpt, ExceptionMask mask ) throws MomNodeException {
		_parent.addChild( child, _index, rpt,  mask );
	}

	/**
	 * Remove the _node from the list without compacting  the nodes list.  In  other words, fill it with nil.
	 */
	public void removeChild ( MomNode child, ExceptionMask mask ) throws MomNodeException {
		_parent.removeChild ( child, mask );
	}

	/**
	 * Remove the _node from the list without compacting the nodes list.  In other words, fill it with nil.
	 * However, if the removal results in empty repetitions at the end ofthe list, the list will be truncated
	 * (all nils at the end of the list are removed).
	 */
	public MomNode removeChild (int rpt, ExceptionMask mask ) throws MomNodeException {
		return _parent.removeChild( _index, rpt, mask );
	}

	/**
	 * Remove all repetitions of the child from the parent. This resets _repeat count, and removes all buffers.
	 */
	public void removeAllRepetitions () {
		_parent.removeAllRepetitions( _index );
	}

	/**
	 * Replace _node oldThing with newOne.  This will replace the first occurrence of oldThing in the array if
	 * found.  (The default _index is made to point to it.)  If it is not found, newOne is appended to the end  of
	 * the array.  Neither oldThing nor newOne need be blessed, but newOne should not have an ancestor.
	 */
	public void replaceChild ( MomNode oldNode, MomNode newNode ) {
		// MaskEverything should suppress all MomNodeExceptions, so any that escape are reported as
		// IllegalStateException rather than declared.
		try {
			_parent.replaceChild( oldNode, newNode , ExceptionMask.MaskEverything);
		} catch (MomNodeException e) {
			// this should never throw an exception if MaskEverything is supplied but if it does, its a faulty service.
			throw new IllegalStateException("MaskEverything failed", e);
		}
	}

	public HasMomNodeUpdateService getRoot() { return _parent.getRoot(); }

	public MomNodeUpdateService getUpdateService () {
		return _parent.getUpdateService();
	}

	public void setUpdateService (MomNodeUpdateService service) {
		_parent.setUpdateService (service);
	}

	public ComplexNode getParent() { return _parent; }
	public int getIndex () { return _index; }

	private ComplexNode _parent;
	/** childIndex says which child of _parent we are accessing */
	private int _index;
}
