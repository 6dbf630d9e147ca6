package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * <p>
 * Basket object to hold a set of MomNode objects corresponding to the Input or Output definitions from a Named Action Set.</p>
 * <p>
 * Allows insert and retrieval of MomNode objects directly in terms of their position within the Named Action Set's Input or Output definitions.  In order to do this
 * the MomNodeBasket Object first gets a reference to the Named Action Set and fills out the schema for itself based on the NAS's Input or Output definitions.  These
 * schema slots are used to direct values to the correct objects and for the Iterator to traverse the objects in the supplied order.</p>
 *
 */
public class MomNodeBasket implements Iterable<MomNode> {
	/*
	 * Internal array of objects - if it is a mapped definition then a MomNode may be stored otherwise it is a ChildNodeSet
	 */
	NamedActionSet	_nas;
	/**
	 * Selects which NAS definition list every name and type lookup uses; it is fixed at
	 * construction and never changes.
	 */
	boolean									_input;
	/**
	 * Holds one slot per definition, in definition order. A repeating slot always holds an
	 * IChildNodeSet, and a mapped slot holds a MomNode or null. isNodeRepeating decides purely by
	 * the slot's runtime type.
	 */
	Object[]								_nodes;
	/**
	 * Set per slot only by putNodeSet. Once a slot is set, adding to or removing from its repeats
	 * throws, so a set supplied from outside is never altered here.
	 */
	boolean[]								_hasBeenSet;

	private static final String	NOT_ON_A_REPEAT				= "should not be called on a repeating structure";
	private static final String	ONLY_ON_A_REPEAT			= "should only be called for a repeating definition structure";

	/**
	 * MomNodeBasket should only be instantiated via the ActionRunTime
	 *
	 * @param nas NamedActionSet Object
	 * @param input true if this is an input basket, false if an output basket
	 */
	MomNodeBasket(NamedActionSet nas, boolean input) {
		_nas = nas;
		_input = input;

		if(input) {
			_nodes = new Object[ nas.getInputDefinitionCount() ];
			_hasBeenSet = new boolean[ nas.getInputDefinitionCount() ];

			for(int i = 0; i < nas.getInputDefinitionCount(); i++) {
				InputOutputDefinition iod = nas.getInputDefinition(i);
				if(iod.getRepeating()) {
					DadNode dn = iod.getDadReferee();
					// Repeating slots are pre-filled so that isNodeRepeating is true from the
					// start. Mapped slots stay null until a node is put, so getNode returns null
					// for them.
					_nodes[ i ] = new ActionRuntime.UnattachedChildNodeSet(dn);
					_hasBeenSet[ i ] = false;
				}
			}
		} else {
			_nodes = new Object[ nas.getOutputDefinitionCount() ];
			_hasBeenSet = new boolean[ nas.getOutputDefinitionCount() ];

			for(int i = 0; i < nas.getOutputDefinitionCount(); i++) {
				InputOutputDefinition iod = nas.getOutputDefinition(i);
				if(iod.getRepeating()) {
					DadNode dn = iod.getDadReferee();
					_nodes[ i ] = new ActionRuntime.UnattachedChildNodeSet(dn);
					_hasBeenSet[ i ] = false;
				}
			}
		}
	}

	/**
	 * return the name of the input or output object as defined by the NAS
	 * @param i - index of the definition
	 * @return name of the input or output object
	 */
	public String getName(int i) {
		if(_input) {
			InputOutputDefinition iod = _nas.getInputDefinition(i);
			return iod.getName().toString();
		} else {
			InputOutputDefinition iod = _nas.getOutputDefinition(i);
			return iod.getName().toString();
		}
	}

	/**
	 * returns true if any definition in the basket is repeating
	 */
	public boolean hasRepeats() {
		for(int i = 0; i < getDefinitionCount(); i++) {
			if(isNodeRepeating(i)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * return the number of definitions in the given MomNodeBasket
	 * @return int with number of input or output definitions supported by the MomNodeBasket
	 */
	public int getDefinitionCount() {
		return _nodes.length;
	}

	/**
	 * returns true if the input or output definition identified by the inputOutputIndex parameter is repeating
	 * @param inputOutputIndex int identifying the input or output definition in question
	 * @return true if the input or output definition identified by the index has a Node that repeats
	 */
	public boolean isNodeRepeating(final int inputOutputIndex) {
		// This type test is the only record of whether a slot repeats. If a mapped slot were ever
		// given an IChildNodeSet, every method would start treating it as a repeat.
		return(_nodes[ inputOutputIndex ] instanceof IChildNodeSet);
	}

	/**
	 * returns the number of repeats of the Node defined by the input or output definition identified by the inputOutputIndex parameter
	 * @param inputOutputIndex int identifying the input or output definition in question
	 * @return number of repeating Nodes defined by the input or output definition identified by the index
	 */
	public int getNumberOfRepeats(final int inputOutputIndex) {
		if(_nodes[ inputOutputIndex ] instanceof IChildNodeSet) {
			return((IChildNodeSet) _nodes[ inputOutputIndex ]).getRepeatCount();
		} else {
			throw new IllegalStateException("getNumberOfRepeats " + ONLY_ON_A_REPEAT);
		}
	}

	/**
	 * adds the inputed Node to the given defined ChildNodeSet at the given index.  This must be the definition of the correct Input or Output Class
	 * @param child MomNode object representing Node to be added
	 * @param inputOutputIndex int identifying the input or output definition in question
	 */
	public void putNode(final MomNode child, final int inputOutputIndex) {
		if(isNodeRepeating(inputOutputIndex)) {
			// Replacing a repeating slot's set with a single node would make isNodeRepeating
			// return false for it from then on. Repeats must go through addRepeatingNode or
			// putNodeSet instead.
			throw new IllegalStateException("putNode " + NOT_ON_A_REPEAT);
		}

		// FIXME - we should validate that the Node matches the DAD at the inputOutputIndex
		_nodes[ inputOutputIndex ] = child;
	}

	/**
	 * insert value as object into mapped definition
	 * @param value Object value
	 * @param index int identifying definition to add value to
	 * @throws MomNodeException if unable to coerce the value into a representation - ie value is not a legal Character
	 */
	public void putObjectValue(final Object value, final int index) throws MomNodeException {
		// The node is built and given its value before it is stored. If setObjectValue throws, the
		// slot keeps its previous content.
		SimpleNode sn = makeSimpleNode(index);
		sn.setObjectValue(value);
		putNode(sn, index);
	}

	/**
	 * insert value as String into mapped definition
	 * @param value String value
	 * @param index int identifying definition to add value to
	 * @throws MomNodeException if unable to coerce the value into a representation - ie value is not a legal Character
	 */
	public void putStringValue(final String value, final int index) throws MomNodeException {
		SimpleNode sn = makeSimpleNode(index);
		sn.setStringValue(value);
		putNode(sn, index);
	}

	/**
	 * insert value as byte array into mapped definition
	 * @param value byte[] value
	 * @param index int identifying definition to add value to
	 * @throws MomNodeException if unable to coerce the value into a representation - ie value is not a legal Character
	 */
	public void putBytesValue(final byte[] value, final int index) throws MomNodeException {
		SimpleNode sn = makeSimpleNode(index);
		sn.setByteValue(value, ExceptionMask.MaskNothing);
		putNode(sn, index);
	}

	/**
	 * Builds an empty SimpleNode for the definition at index, on whichever side this basket
	 * serves. It does not check whether the slot repeats, so both the put and the addRepeating
	 * paths use it.
	 */
	private SimpleNode makeSimpleNode(final int index) {
		InputOutputDefinition iod;
		if(_input) {
			iod = _nas.getInputDefinition(index);
		} else {
			iod = _nas.getOutputDefinition(index);
		}

		DadNode dn = iod.getDadReferee();
		// A null effective BOT name is treated as a non-simple definition, and the method rejects
		// it before any value is applied.
		if(dn.dgetEffectiveBOTName() == null) {
			throw new IllegalArgumentException("method should only be called for Simple nodes");
		}

		SimpleNode sn = new SimpleNode(dn);
		return sn;
	}

	/**
	 * adds the inputed Node to a given defined ChildNodeSet at the given index and repeatIndex.
	 * This must be the definition of the correct Input or Output Class
	 * @param child MomNode object  representing Node to be added
	 * @param inputOutputIndex int identifying the input or output definition in question
	 * @param repeatIndex int - the index of the item within the repeat set.
	 */
	public void addRepeatingNode(final MomNode child, final int inputOutputIndex, final int repeatIndex) {
		if(isNodeRepeating(inputOutputIndex)) {
			// Refuses to change a set supplied through putNodeSet, so a caller's set is never
			// mutated here.
			hasBeenSetCheck(inputOutputIndex);
			try {
				// we are adding after the fact (ie not in the process of parsing), so we use MaskNothing here so that all errors are accumulated -
				// so MoM will essentially act as a "filter" when writing
				((IChildNodeSet) _nodes[ inputOutputIndex ]).addChild(child, repeatIndex, ExceptionMask.MaskNothing);
			} catch(MomNodeException mne) {
				// The checked MomNodeException becomes an unchecked IllegalStateException. Only
				// its message is kept, not the cause or its stack trace.
				throw new IllegalStateException(mne.getMessage());
			}

		} else {
			throw new IllegalStateException("addRepeatingNode " + ONLY_ON_A_REPEAT);
		}
	}

	/**
	 * insert value as object into repeating node
	 * @param value Object value
	 * @param inputOutputIndex int identifying definition to add value to
	 * @param repeatIndex int
	 * @throws MomNodeException if unable to coerce the value into a representation - ie value is not a legal Character
	 */
	public void addRepeatingObjectValue(final Object value, final int inputOutputIndex, final int repeatIndex) throws MomNodeException {
		SimpleNode sn = makeSimpleNode(inputOutputIndex);
		sn.setObjectValue(value);
		addRepeatingNode(sn, inputOutputIndex, repeatIndex);
	}

	/**
	 * insert value as String into repeating node
	 * @param value String value
	 * @param inputOutputIndex int identifying definition to add value to
	 * @param repeatIndex int
	 * @throws MomNodeException if unable to coerce the value into a representation - ie value is not a legal Character
	 */
	public void addRepeatingStringValue(final String value, final int inputOutputIndex, final int repeatIndex) throws MomNodeException {
		SimpleNode sn = makeSimpleNode(inputOutputIndex);
		sn.setStringValue(value);
		addRepeatingNode(sn, inputOutputIndex, repeatIndex);
	}

	/**
	 * adds the inputed Node to a given defined ChildNodeSet at the given index.  This must be the definition of the correct Input or Output Class.
	 * Note the Node is appended to the list of repeats directly
	 * @param child MomNode object representing Node to be added
	 * @param inputOutputIndex int identifying the input or output definition in question
	 */
	public void addRepeatingNode(final MomNode child, final int inputOutputIndex) {
		if(isNodeRepeating(inputOutputIndex)) {
			hasBeenSetCheck(inputOutputIndex);
			try {
				// we are adding after the fact (ie not in the process of parsing), so we use MaskNothing here so that all errors are accumulated -
				// so MoM will essentially act as a "filter" when writing
				((IChildNodeSet) _nodes[ inputOutputIndex ]).appendChild(child, ExceptionMask.MaskNothing);
			} catch(MomNodeException mne) {
				throw new IllegalStateException(mne.getMessage());
			}

		} else {
			throw new IllegalStateException("addRepeatingNode " + ONLY_ON_A_REPEAT);
		}
	}

	/**
	 * Forces all MomNode objects in the basket to expand themselves.
	 *
	 */
	public void expandBasket() {
		for(int i = 0; i < getDefinitionCount(); i++) {
			if(isNodeRepeating(i)) {
				// getNumberOfRepeats is read again on every pass, so a change in the repeat count
				// during expand is seen by the loop. Empty mapped slots are skipped.
				for(int j = 0; j < getNumberOfRepeats(i); j++) {
					MomNode mn = getRepeatingNode(i, j);
					mn.expand();
				}
			} else {
				MomNode mn = getNode(i);
				if(mn != null) {
					mn.expand();
				}
			}
		}
	}

	/**
	 * Forces all MomNode objects in the basket to validate their structure
	 *
	 */
	public void validateBasket() {
		for(int i = 0; i < getDefinitionCount(); i++) {
			if(isNodeRepeating(i)) {
				for(int j = 0; j < getNumberOfRepeats(i); j++) {
					MomNode mn = getRepeatingNode(i, j);
					mn.validateStructure();
				}
			} else {
				MomNode mn = getNode(i);
				if(mn != null) {
					mn.validateStructure();
				}
			}
		}
	}

	/**
	 * Walks mapped nodes and repeat children in definition order, then repeat order, and skips
	 * empty mapped slots and empty repeat sets. For slots [A, {x, y}, null, {}], it yields A, x,
	 * y.
	 */
	public class MomNodeIterator implements Iterator<MomNode> {
		/**
		 * Starts at -1 so that the first lookToTheFuture call sees findNextRepeat return null and
		 * then moves to index 0.
		 */
		int			_index		= -1;
		int			_rpt			= -1;
		boolean	_knowFuture	= false;
		MomNode	_nextNode	= null;
		/**
		 * Holds the definition index of the node last returned by next(). This differs from
		 * _index, which may already have moved on during a later hasNext call.
		 */
		private int			_lastIndex	= -1;

		MomNodeIterator() {
		}

		@Override
		public boolean hasNext() {
			// Caches the look-ahead so that repeated hasNext calls do not move the cursor. next()
			// clears the cache so the following call moves forward.
			if(!_knowFuture) {
				lookToTheFuture();
			}

			return _nextNode != null;
		}

		@Override
		public MomNode next() {
			if(!hasNext()) {
				throw new NoSuchElementException();
			}

			_knowFuture = false;
			// Recorded here, after hasNext, because _index then points at the slot of the node
			// being returned.
			_lastIndex = _index;
			return _nextNode;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		public int definitionIndex() {
			return _lastIndex;
		}

		private void lookToTheFuture() {
			_nextNode = null;
			while(_index < getDefinitionCount()) {
				_nextNode = findNextRepeat();

				if(_nextNode != null) {
					break;
				}

				// Resets the repeat cursor so that the pre-increment in findNextRepeat makes the
				// next slot start at repeat 0.
				_rpt = -1;
				_index++;

			}

			_knowFuture = true;
		}

		private MomNode findNextRepeat() {
			// Increments before the bounds check, so the -1 start and each reset both advance
			// correctly into position 0.
			_rpt++;

			if(_index < 0 || _index >= getDefinitionCount()) {
				return null;
			}

			if(isNodeRepeating(_index)) {
				return(_rpt < getNumberOfRepeats(_index)) ? getRepeatingNode(_index, _rpt) : null;
			} else {
				// A mapped slot yields at most one node, at repeat 0. A null node there means the
				// slot is empty, and the caller moves on.
				return(_rpt == 0) ? getNode(_index) : null;
			}
		}
	}

	@Override
	public MomNodeIterator iterator() {
		return new MomNodeIterator();
	}

	private void hasBeenSetCheck(final int index) throws IllegalStateException {
		if(_hasBeenSet[ index ]) {
			throw new IllegalStateException("A Child Node Set cannot be altered if it has been set using " + "putNodeSet");
		}
	}

	/**
	 * gets the object in a definition indicated by the inputOutputIndex parameter
	 * @param inputOutputIndex int indicating the definition to retrieve the object from
	 */
	public MomNode getNode(final int inputOutputIndex) {

		if(isNodeRepeating(inputOutputIndex)) {
			throw new IllegalStateException("getNode " + NOT_ON_A_REPEAT);
		}

		// The slot is passed through ActionRuntime.unwrapMomNode, not cast directly. removeNode,
		// by contrast, casts the raw slot.
		return ActionRuntime.unwrapMomNode(_nodes[ inputOutputIndex ]);
	}

	/**
	 * gets the object in a mapped definition indicated by the index parameter
	 * @param index int indicating the definition
	 * @return Object
	 */
	public Object getObjectValue(final int index) {
		MomNode mn = getNode(index);

		// An unset mapped slot gives null, not an exception. The repeating getters below have no
		// such check.
		if(mn == null) {
			return null;
		}

		if(mn instanceof SimpleNode) {
			return((SimpleNode) mn).getObjectValue();
		} else {
			throw new IllegalArgumentException("Method can only be called on a Simple Node");
		}
	}

	/**
	 * gets the object in a mapped definition indicated by the index parameter
	 * @param index int indicating the definition
	 * @return String
	 */
	public String getStringValue(final int index) {
		MomNode mn = getNode(index);

		if(mn == null) {
			return null;
		}

		if(mn instanceof SimpleNode) {
			return((SimpleNode) mn).getStringValue();
		} else {
			throw new IllegalArgumentException("Method can only be called on a Simple Node");
		}
	}

	/**
	 * gets the object in a mapped definition indicated by the index parameter
	 * @param index int indicating the definition
	 * @return byte[]
	 */
	public byte[] getBytesValue(final int index) {
		MomNode mn = getNode(index);

		if(mn == null) {
			return null;
		}

		if(mn instanceof SimpleNode) {
			return((SimpleNode) mn).getByteValue();
		} else {
			throw new IllegalArgumentException("Method can only be called on a Simple Node");
		}
	}

	/**
	 *
	 * Gets an object from a repeating node set
	 * @param inputOutputIndex int indicating the definition
	 * @param repeatIndex int
	 * @return MomNode
	 */
	public MomNode getRepeatingNode(final int inputOutputIndex, final int repeatIndex) {
		if(isNodeRepeating(inputOutputIndex)) {
			return((IChildNodeSet) _nodes[ inputOutputIndex ]).getChild(repeatIndex);
		} else {
			throw new IllegalStateException("getRepeatingNode " + ONLY_ON_A_REPEAT);
		}
	}

	/**
	 * gets the object in a given defined ChildNodeSet at the given index and repeatIndex.  This must be the definition of the correct Input or Output Class
	 * @param inputOutputIndex int identifying the input or output definition in question
	 * @param repeatIndex int
	 * @return Object
	 */
	public Object getRepeatingObjectValue(final int inputOutputIndex, final int repeatIndex) {
		MomNode mn = getRepeatingNode(inputOutputIndex, repeatIndex);

		if(mn instanceof SimpleNode) {
			return((SimpleNode) mn).getObjectValue();
		} else {
			throw new IllegalArgumentException("Method can only be called on a Simple Node");
		}
	}

	/**
	 * gets the object in a given defined ChildNodeSet at the given index and repeatIndex.  This must be the definition of the correct Input or Output Class
	 * @param inputOutputIndex int identifying the input or output definition in question
	 * @param repeatIndex int
	 * @return String value
	 */
	public String getRepeatingStringValue(final int inputOutputIndex, final int repeatIndex) {
		MomNode mn = getRepeatingNode(inputOutputIndex, repeatIndex);

		if(mn instanceof SimpleNode) {
			return((SimpleNode) mn).getStringValue();
		} else {
			throw new IllegalArgumentException("Method can only be called on a Simple Node");
		}
	}

	/**
	 * removes the given Node from the supplied input or output definition.
	 * @param inputOutputIndex int specifying the definition
	 * @return MomNode object - must be cast as correct class
	 */
	public MomNode removeNode(final int inputOutputIndex) {
		if(isNodeRepeating(inputOutputIndex)) {
			throw new IllegalStateException("removeNode " + NOT_ON_A_REPEAT);
		}

		// Clears only mapped slots. A repeating slot cannot be emptied this way and must be
		// changed through removeRepeatingNode.
		MomNode n = (MomNode) _nodes[ inputOutputIndex ];
		_nodes[ inputOutputIndex ] = null;
		return n;
	}

	/**
	 *
	 * removes the given Node from the supplied repeat index within inputOutputIndex definition
	 * @param inputOutputIndex int indicating the definition to check
	 * @param repeatIndex int indicating repeat to retrieve
	 * @return MomNode object - must be cast as correct class
	 */

	public MomNode removeRepeatingNode(final int inputOutputIndex, final int repeatIndex) {
		if(isNodeRepeating(inputOutputIndex)) {
			hasBeenSetCheck(inputOutputIndex);
			try {
				return((IChildNodeSet) _nodes[ inputOutputIndex ]).removeChild(repeatIndex, ExceptionMask.MaskNothing);
			} catch(MomNodeException mne) {
				throw new IllegalStateException(mne.getMessage());
			}
		} else {
			throw new IllegalStateException("removeRepeatingNode " + ONLY_ON_A_REPEAT);
		}
	}

	/**
	 *
	 * add the nodeSet to the set of definitions.  This must be the exact Set on the correct Input or Output Class
	 * @param nodeSet ChildNodeSet object representing Nodes to be added
	 * @param inputOutputIndex int identifying the input or output definition in question
	 */
	public void putNodeSet(final IChildNodeSet nodeSet, final int inputOutputIndex) {
		// FIXME - we should validate that the Node matches the DAD at the inputOutputIndex

		if(isNodeRepeating(inputOutputIndex)) {
			// Marks the slot so that the add and remove methods refuse to touch this set from now
			// on. The flag is never cleared.
			_hasBeenSet[ inputOutputIndex ] = true;
			_nodes[ inputOutputIndex ] = nodeSet;
		} else {
			throw new IllegalStateException("putNodeSet " + ONLY_ON_A_REPEAT);
		}
	}

	/**
	 *
	 * gets the repeat set for repeating definitions.  This must be the set on the correct Input or Output Class
	 * @param inputOutputIndex int identifying the input or output definition in question
	 */
	public IChildNodeSet getNodeSet(final int inputOutputIndex) {
		if(isNodeRepeating(inputOutputIndex)) {
			return(IChildNodeSet) _nodes[ inputOutputIndex ];
		} else {
			throw new IllegalStateException("getNodeSet " + ONLY_ON_A_REPEAT);
		}
	}

	/**
	 * @return the composite list of nodes in the MomNodeBasket
	 */
	public Object[] getNodes() {
		// Returns the internal array itself, so any writes to it by the caller skip the repeat and
		// set checks.
		return _nodes;
	}

	/*
	 * no-op
	 */
	@Deprecated
	public void emptyBasket() {

	}

	/**
	 * check for any exceptions present in the basket
	 *
	 * @return true iff exceptions present
	 */
	public boolean basketHasExceptions() {
		for(int i = 0; i < getDefinitionCount(); i++) {
			if(isNodeRepeating(i)) {
				for(int j = 0; j < getNumberOfRepeats(i); j++) {
					MomNode mn = getRepeatingNode(i, j);
					if(mn.hasExceptions()) {
						return true;
					}
				}
			} else {
				MomNode mn = getNode(i);
				if((mn != null) && mn.hasExceptions()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return the array of MomNodeException objects present in the basket
	 */
	public final MomNodeException[] getExceptions() {
		List<MomNodeException> exceptions = new ArrayList<>();
		for(int i = 0; i < getDefinitionCount(); i++) {
			if(isNodeRepeating(i)) {
				for(int j = 0; j < getNumberOfRepeats(i); j++) {
					MomNode mn = getRepeatingNode(i, j);
					if(mn.hasExceptions()) {
						Arrays.stream(mn.getExceptions()).forEach(exceptions::add);
					}
				}
			} else {
				MomNode mn = getNode(i);
				if((mn != null) && mn.hasExceptions()) {
					Arrays.stream(mn.getExceptions()).forEach(exceptions::add);
				}
			}
		}
		return exceptions.toArray(new MomNodeException[] {});
	}

	/**
	 * @return a simple concatenated report of all pending exceptions
	 */
	public String getExceptionReport() {
		// A null mask is passed as the ExceptionMask overload to mean no filtering; the cast picks
		// that overload over the String one.
		return getExceptionReport((ExceptionMask) null);
	}

	/**
	 * @return a simple concatenated report of all pending exceptions that are not within the domain of the given ruleset
	 *
	 * This is useful when some target exceptions have been deliberately kept with the object graph, but are intended only for a particular downstream system
	 */
	public String getExceptionReport(final String rulesetName) {
		// Uses an inverse mask, so exceptions belonging to the named ruleset are left out of the
		// report.
		return getExceptionReport(ExceptionMask.makeInverseMask(new String[] {rulesetName}));
	}

	/**
	 * Return the exception report for all nodes in the basket, but the mask parameter will will have the effect of omitting exceptions that do not fall within its domain (if the
	 * mask parameter is non-null)
	 */
	public final String getExceptionReport(final ExceptionMask mask) {
		StringBuilder sb = new StringBuilder();

		for(int i = 0; i < getDefinitionCount(); i++) {
			if(isNodeRepeating(i)) {
				for(int j = 0; j < getNumberOfRepeats(i); j++) {
					MomNode mn = getRepeatingNode(i, j);
					if(mn.hasExceptions(mask)) {
						// Numbers are one-based in the report. The first definition's second
						// repeat reads "Set 1, Repeat 2".
						sb.append("Set ").append(i + 1).append(", Repeat ").append(j + 1).append(" has Errors.\n");
						sb.append(mn.getExceptionReport(mask));
						sb.append("\n");
					}
				}
			} else {
				MomNode mn = getNode(i);
				if((mn != null) && mn.hasExceptions(mask)) {
					sb.append("Message ").append(i + 1).append(" has Errors.\n");
					sb.append(mn.getExceptionReport(mask));
					sb.append("\n");
				}
			}
		}
		return sb.toString();
	}

}
