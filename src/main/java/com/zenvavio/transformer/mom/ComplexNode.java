package com.zenvavio.transformer.mom;

import com.ellaria.translator.tbeans.json.serialization.JSONSerializer;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.DelegatedDadNodeAdapter;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.OverriddenDadNode;
import com.zenvavio.transformer.dad.ParserInfo;
import com.zenvavio.transformer.dad.TypeSpecification;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.Queue;
import com.zenvavio.transformer.util.XMLSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A MomNode with complex content. It holds the child MomNodes defined by the
 * complex content of its DadNode, down to the SimpleNode leaves.
 */
public class ComplexNode extends MomNode {
	
	ComplexContentInterface	_complexDef; // Definition type of complex node
	
	private Object			_choice; // Single holder for a child in the event that this is a CHOICE
	private int				_choiceDefinitionIndex; // Used with _choice
	
	// Dense non-choice child storage
	private Object[]		_children; // Holder for all of the children of this complex node - null if no children or a choice
	
	// Cached child definition information
	private Map				_maxRepeats; // Null if none are any different to the schema
	private Map				_minRepeats; // Null if none are any different to the schema
	
	int						_compositorType;
	
	/**
	 * Number of child definitions of 'this' complex node.
	 * */
	int				_childCount;
	
	/**
	 * Cached element children for DOM-style access (null when it must be rebuilt)
	 */
	List<MomNode>	_domChildren;
	
	/**
	 * Cached attribute nodes for DOM-style access (null when it must be rebuilt)
	 */
	LinkedHashMap<String, MomNode>	_domAttributes;
	
	// True if there have ever been children added to this node since construction
	boolean					_hasEverHadChildren;
	
	/**
	 * True if there have ever been overridden children added to this node since
	 * construction
	 * */
	boolean					_hasEverContainedOverrides;
	
	/**
	 * when _isParcelExpanded is false the current node is unparsed
	 */
	boolean					_isParcelExpanded;
	/**
	 * When _isFullyExpanded is false it means that this node hasn't had an
	 * expansion where we specifically requested that it be recursively
	 * expanded so its descendants may still be unexpanded.
	 */
	boolean					_isFullyExpanded;
	
	@Override
	void reInit() {
		super.reInit();
		_childCount = 0;
		_complexDef = null;
		_compositorType = -1;
		_domAttributes = null;
		_domChildren = null;
		_hasEverHadChildren = false;
		_hasEverContainedOverrides = false;
		_isParcelExpanded = false;
		_isFullyExpanded = false;
		_children = null;
		_choice = null;
		_choiceDefinitionIndex = -1;
		_maxRepeats = null;
		_minRepeats = null;
	}
	
	/**
	 * Construct a 'bare' complex node by specifying if the parcel has or has not been
	 * expanded.
	 * Useful when calling for a dadNode after this.
	 * @param asExpanded
	 */
	ComplexNode(boolean asExpanded) {
		_isParcelExpanded = asExpanded;
		_isFullyExpanded = asExpanded;
	}
	
	/**
	 * Constructor for brand new MomNodes. Note that this marks the node as
	 * expanded, which is not appropriate for a MomNode derived from a parse
	 * context.
	 * 
	 * @param dadNode
	 */
	public ComplexNode(DadNode dadNode) {
		this(true);
		guardSetDadNode(dadNode);
		setDadNode(dadNode);
	}
	
	@Override
	final void setDadNode(DadNode newDadNode) {
		assert (newDadNode != null);
		
		short compatibility = DadNodeUtils.CONTENT_UNRELATED;
		
		// An empty node has no children to keep, so it skips comparison and takes the default
		// reset path (compatibility 10).
		if (_dadNode != null && !nodeIsEmpty()) {
			compatibility = DadNodeUtils.compareContent(newDadNode, _dadNode, DadNodeUtils.COMPAT_2_TO_1);
		}
		
		super.setDadNode(newDadNode);
		ComplexContentInterface cci = _dadNode.dgetComplexContent(DadNode.RUNTIME_TREE);
		assert (cci != null);
		_complexDef = cci;
		
		// Case 1 keeps the children as they are. Case 2 keeps them but re-points each child to the
		// new child definitions by index. Any other result discards the child storage.
		switch (compatibility) {
			case DadNodeUtils.CONTENT_IDENTICAL :
				break;
			case DadNodeUtils.CONTENT_COMPATIBLE :
				int limit;
				for (int i = 0; i < _childCount; i++) {
					limit = cnsGetRepeatCount(i);
					for (int j = 0; j < limit; j++) {
						MomNode mn = cnsGetChildNode(i, j);
						// Undefined and overridden children keep their own definitions; only plain
						// children follow the new parent definition.
						if (mn != null && !(mn._dadNode instanceof UndefinedDadNode)
								&& !(mn._dadNode instanceof OverriddenDadNode))
							mn.setDadNode(_complexDef.dgetChild(i));
					}
				}
				break;
			default : // reset the child storage for the new definition
				_childCount = cci.dgetChildCount();
				_compositorType = cci.rgetCompositorType();
				
				_choice = null;
				// A CHOICE (compositor 1) starts in single-holder mode with no array;
				// csSetChildSet allocates the array if a second child index is used.
				if (_compositorType == Compositor.CHOICE)
					_children = null;
				else _children = new Object[_childCount];

				break;
		}
	}
	
	// Set the Dad node without doing any Dad compatibility checks. Used
	// transiently to substitute a variant's base definition and to restore
	// the true definition afterwards.
	@Override
	final void setDadNodeWithoutChecks(DadNode newDadNode) {
		// _childCount and the child storage are left untouched. The new definition is assumed to
		// have the same child layout, since children are re-pointed index by index.
		_dadNode = newDadNode;
		
		_complexDef = _dadNode.dgetComplexContent(DadNode.RUNTIME_TREE);
		
		int limit;
		for (int i = 0; i < _childCount; i++) {
			limit = cnsGetRepeatCount(i);
			for (int j = 0; j < limit; j++) {
				MomNode mn = cnsGetChildNode(i, j);
				// Unlike setDadNode, overridden children are re-pointed here as well.
				if (mn != null && !(mn._dadNode instanceof UndefinedDadNode)) {
					mn.setDadNodeWithoutChecks(_complexDef.dgetChild(i));
				}
			}
		}
	}
	
	public synchronized ComplexContentInterface getComplexContentType() { // give back the complex content to the caller
		return _complexDef;
	}
	
	@Override
	public synchronized boolean nodeIsEmpty() {
		// A node that never had children is empty without scanning. Once children have been added,
		// every definition is checked, because they may since have been removed.
		if (_hasEverHadChildren) {
			for (int i = 0; i < _childCount; i++)
				if (cnsGetRepeatCount(i) > 0)
					return false;
		}
		return true;
	}
	
	/**
	 * True if an overridden node has ever been added at any depth in this
	 * structure. The flag starts as <code>false</code> and propagates to
	 * <code>this.parent</code> and beyond.
	 * <p>
	 * <b>Important:</b> No tests are made for the removal of children - so
	 * this only tells whether an overridden node has <b>ever been</b> present.
	 * 
	 * @return true if one or more overridden children have been added.
	 */
	@Override
	public synchronized boolean hasEverContainedOverrides() {
		return _hasEverContainedOverrides;
	}
	
	// Tell node about its parent
	@Override
	synchronized void attachNode(ComplexNode parent, int definitionIndex) {
		super.attachNode(parent, definitionIndex);
		
		// Give all descendants the same root as this node and mark their
		// parcel format as out of date
		if (_hasEverHadChildren && _dadNode != null) {
			// The recursion starts at this node and sets the root and stale parcel flags for every
			// descendant branch and leaf. A subtree moved under a new parent then formats from its
			// children, not from an old parcel.
			MomRecursion mr = new MomRecursion(false) {
				@Override
				public boolean preCallback(ComplexNode origin, ComplexNode branch)
									{
					branch._root = ComplexNode.this._root;
					branch._parcelFormatIsCurrent = false;
					return true;
				}// preCallback
				
				@Override
				public void leafCallback(ComplexNode origin, SimpleNode leaf){
					leaf._root = ComplexNode.this._root;
					leaf._parcelFormatIsCurrent = false;
				}// leafCallback()
			};// recursion
			mr.recurse(this);
		}
	}// attachNode
	
	// Schema methods
	// /////////////////////////////////////////////////////////////////////
	
	/**
	 * Set the maximum repeat count - used to 'prohibit' an element by setting
	 * it to 0. Neither this method, nor setMinRepeats() can widen the scope
	 * from the definition in the schema it can only keep it the same or reduce
	 * the scope.
	 * 
	 * @param childIndex
	 * @param repeats
	 */
	public synchronized void setMaxRepeats(int childIndex, Occurrence repeats)
									{
		DadNode child = _complexDef.dgetChild(childIndex);
		
		// Occurrence.compare is used rather than plain < and >, which would misorder the unbounded
		// value -1. The new maximum must lie between the current minimum and the current maximum.
		if (Occurrence.compare(repeats.getValue(), cnsGetMaxRepeats(child)) > 0)
			throw new IllegalArgumentException("Cannot increase the maximum number of repeats");
		if (Occurrence.compare(repeats.getValue(), cnsGetMinRepeats(child)) < 0)
			throw new IllegalArgumentException("Cannot set the maximum number of repeats less than minimum");
		
		cnsSetMaxRepeats(child, repeats.getValue());
	}// setMaxRepeats
	
	/**
	 * This will return the allowed number of repeats. If this was previously
	 * set then this will give back the setting, otherwise it goes back to the
	 * schema.
	 * 
	 * @param childIndex
	 * @return
	 */
	public synchronized Occurrence getMaxRepeats(int childIndex) {
		return new Occurrence(cnsGetMaxRepeats(_complexDef.dgetChild(childIndex)));
	}// getMaxRepeats
	
	/**
	 * Set the minimum repeat count. It can only be raised, and never above the
	 * maximum number of repeats.
	 * 
	 * @param childIndex
	 *        The child index. <b>Note :</b>a child index is <b>not</b> the
	 *        same as a repeat count
	 * @param repeats
	 *        The number of occurrences for this child
	 */
	public final synchronized void setMinRepeats(int childIndex, int repeats)
									{
		DadNode child = _complexDef.dgetChild(childIndex);
		
		// The minimum can only go up and may not exceed the effective maximum, which may itself be
		// a narrowed value set by setMaxRepeats.
		if (Occurrence.compare(repeats, cnsGetMinRepeats(child)) < 0)
			throw new IllegalArgumentException("Cannot decrease the minimum number of repeats");
		if (Occurrence.compare(repeats, cnsGetMaxRepeats(child)) > 0)
			throw new IllegalArgumentException("Cannot set the minimum number of repeats greater than maximum");
		
		cnsSetMinRepeats(child, repeats);
	}// setMinRepeats
	
	/**
	 * This will return the minimum number of repeats required. If this was
	 * previously set then this will give back the setting otherwise it comes
	 * from the schema
	 * 
	 * @param childIndex
	 * @return
	 */
	public final synchronized int getMinRepeats(int childIndex) {
		return cnsGetMinRepeats(_complexDef.dgetChild(childIndex));
	}// getMinRepeats
	
	/**
	 * To get the current number of repeats linked to a child.
	 * 
	 * @param name
	 *        Name of child
	 * @return current repeat count for this child and parent
	 */
	public final int getCurrentRepeats(String name) {
		return getCurrentRepeats(getValidChildIndexForName(name));
	}// getCurrentRepeats
	
	/***
	 * To get the number of repeats linked to a child.
	 * 
	 * @param childIndex
	 * @return current repeat count for this child and parent
	 */
	public final int getCurrentRepeats(int childIndex) {
		// Locking on _root serialises all access to one structure, because the child-set helpers
		// are not synchronised themselves.
		synchronized (_root) {
			validateChildIndex(childIndex);
			
			// Make sure we have expanded children so that we can be
			// certain of the repeat count
			if (!_isParcelExpanded)
				doExpand(false, false);			
			
			return cnsGetRepeatCount(childIndex);
		}
	}// getCurrentRepeats
	
	/**
	 * Get the set of child nodes for a child definition.
	 * 
	 * @param childIndex
	 *        Index of the child definition
	 * @return the child node set
	 */
	public final ChildNodeSet getChildNodeSet(int childIndex) {
		synchronized (_root) {
			validateChildIndex(childIndex);

			// Make sure we have expanded children so that we can be
			// certain of the repeat count
			if (!_isParcelExpanded)
				doExpand(false, false);

			return new ChildNodeSet(this, childIndex);
		}
	}// getChildNodeSet
	
	// Instance methods
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Get the index of the child definition with the given name.
	 * 
	 * @param name
	 *        The child's name
	 * @return the child index, or -1 if the child is not defined for the parent
	 */
	public synchronized int getChildIndexForName(String name) {
		return _complexDef.rgetChildIndexForName(name);
	}// getChildIndexForName
	
	/**
	 * Get the child from definition but throw a run-time exception if the child
	 * is not defined.
	 * 
	 * @param name
	 * @return
	 */
	private int getValidChildIndexForName(String name) {
		int index = _complexDef.rgetChildIndexForName(name);
		if (index == -1)
			throw new UnrecognizedChildException(name + " is not recognised as a child name");
		return index;
	}// getValidChildIndexForName
	
	// Utility method for allowing or rejecting the addition of a child with
	// the given definition.
	private static boolean isCompatibleChild(DadNode givenDad, DadNode expectedDad){
		// Equal definitions match directly. Otherwise one layer of override or delegation is
		// unwrapped on each side and the check recurses, so nested wrappers are peeled one per
		// call.
		if (givenDad.equals(expectedDad))
			return true;
		
		boolean checkDelegates = false;
		if (givenDad instanceof OverriddenDadNode) {
			checkDelegates = true;
			OverriddenDadNode od = (OverriddenDadNode) givenDad;
			givenDad = od.getBaseNode();
		} else if (givenDad instanceof DelegatedDadNodeAdapter) {
			checkDelegates = true;
			DelegatedDadNodeAdapter adapter = (DelegatedDadNodeAdapter) givenDad;
			givenDad = adapter.getDelegate();
		}
		
		if (expectedDad instanceof OverriddenDadNode) {
			checkDelegates = true;
			OverriddenDadNode od = (OverriddenDadNode) expectedDad;
			expectedDad = od.getBaseNode();
		} else if (expectedDad instanceof DelegatedDadNodeAdapter) {
			checkDelegates = true;
			DelegatedDadNodeAdapter adapter = (DelegatedDadNodeAdapter) expectedDad;
			expectedDad = adapter.getDelegate();
		}
		
		if (checkDelegates) {
			return isCompatibleChild(givenDad, expectedDad);
		} else {
			// Without any wrapper, a non-equal definition is accepted only when the expected side
			// is an any-node component.
			NamedComponentType nct = expectedDad.dgetDefiningNamedComponentType();
			if (nct != null && nct.isAnyNode())
				return true;
			else return false;
		}
	}// isCompatibleChild
	
	/**
	 * Add a child at the given repeat position.
	 * 
	 * @param childNode
	 *        New child to be added.
	 * @param childIndex
	 *        The index of the child definition.
	 * @param repeatIndex
	 *        The position of the repetition where you want to add this, or -1
	 *        to append.
	 * @param mask
	 *        The ExceptionMask to use
	 * @throws MomNodeException
	 *         if a dynamic structure validation error occurs
	 * @throws IllegalArgumentException
	 *         if the node belongs to another structure or has a definition
	 *         which is not compatible with the child definition
	 * @throws IllegalRepetitionException
	 *         for an invalid repeat index
	 * @throws UnrecognizedChildException
	 *         for an invalid child index
	 */
	public void addChild(MomNode childNode, int childIndex, int repeatIndex, ExceptionMask mask)
									throws MomNodeException {
		synchronized (_root) {
			validateChildIndex(childIndex);
			
			// Only a node that is its own root, that is a detached tree, may be added; a node
			// still attached elsewhere is rejected.
			if (childNode.getRoot() != childNode) {
				throw new IllegalArgumentException("Cannot add a node which belongs to another structure");
			}
			
			if (!isCompatibleChild(childNode.getDadNode(), _complexDef.dgetChild(childIndex))) {
				throw new IllegalArgumentException("Cannot add a node which has a different definition");
			}
			
			doAddChild(childNode, childIndex, repeatIndex, mask);			
		}// synchronized	
	}// addChild
	
	private void doAddChild(MomNode childNode, int childIndex, int repeatIndex, ExceptionMask mask)
									throws MomNodeException {
		// Make sure we have expanded children so that we can be certain
		// of the repeat count

		if (!_isParcelExpanded)
			doExpand(false, false);
		
		// If the structure is already invalid then it has to be validated
		// again after this call
		boolean shouldPostCheck = structureValidityIsEstablished() && nodeHasStructureException();
		
		// Do dynamic checks *before* the child is added
		if (shouldDoDynamicStructureValidation()) {
			MomNodeException mne = null;
			
			if (cnsIsFull(childIndex)) {
				DadNode child = _complexDef.dgetChild(childIndex);
				mne = tooManyChildren(childIndex, cnsGetMaxRepeats(child), cnsGetRepeatCount(childIndex) + 1);
			} else if (_compositorType == Compositor.CHOICE && _hasEverHadChildren && cnsGetRepeatCount(childIndex) == 0) {
				boolean isParticle;
				switch (childNode._tse) {
					case SchemaEquivalent.ELEMENT :
					case SchemaEquivalent.GROUP :
					case SchemaEquivalent.UNNAMED_MODELGROUP :
					case SchemaEquivalent.REPEATING_PARTICLE :
					case SchemaEquivalent.DUPLICATE_SIBLING :
					case SchemaEquivalent.WILDCARD :
						isParticle = true;
						break;
					default :
						isParticle = false;
						break;
				}
				if (isParticle && getCurrentChoice() >= 0 && getCurrentChoice() != childIndex)
					mne = madeTwoChoicesException(getCurrentChoice(), childIndex);
			}
			if (mne != null) {
				// An unmasked exception aborts before any change. A masked one is recorded and the
				// add continues, forcing revalidation.
				if (!mask.masks(mne))
					throw mne;
				addException(mne);
				shouldPostCheck = true;
			}
		}// shouldDoDynamic()
		
		// If structure validity is established then the child structure must
		// be validated too
		if (structureValidityIsEstablished())
			childNode.doValidateStructure();
		
		cnsAddChildNode(childIndex, repeatIndex, childNode);
		
		// If the added node contains an ID or an IDREF, then we need to map it for ID
		// checking
		if ((childNode._containsID || childNode._containsIDREF) && !childNode.nodeIsEmpty())
			getIDReconciler().adjustForNewValue(childNode);
		
		// Re-establish a good state
		if (shouldPostCheck) {
			doRetrospectiveValidation();
		}
	}// doAddChild
	
	/**
	 * Add the new child to the end of any existing group.
	 * 
	 * @param childNode
	 * @param childIndex
	 *        The child number for the parent container
	 */
	public void appendChild(MomNode childNode, int childIndex, ExceptionMask mask)
									throws MomNodeException {
		addChild(childNode, childIndex, -1, mask);
	}// appendChild
	
	/***
	 * Create a new child and append it to the end of its group.
	 * 
	 * @param childIndex
	 *        the index of the child definition
	 */
	public final MomNode createChild(int childIndex, ExceptionMask mask)
									throws MomNodeException {
		synchronized (_root) {
			validateChildIndex(childIndex);
			return doCreateAndAppendChild(childIndex, mask);			
		}// synchronized
	}// createChild
	
	/**
	 * Add a repeat of the specified DadNode using the repeat index. Use a
	 * repeatIndex of -1 to append the node at the end of any repeats.
	 * 
	 * @param childIndex
	 * @param repeatCount
	 * @return the mom node created
	 */
	public final MomNode createChild(int childIndex, int repeatCount, ExceptionMask mask)
									throws MomNodeException {
		synchronized (_root) {
			validateChildIndex(childIndex);
			return doCreateChild(childIndex, repeatCount, mask);
		}
	}
	
	// Structure Modification
	
	final MomNode doCreateChild(int childIndex, int repeatCount, ExceptionMask mask)
									throws MomNodeException {
		// Create the relevant node (either a simple node or a branch) and
		// return this to the caller
		DadNode defNode = _complexDef.dgetChild(childIndex);
		MomNode newNode;
		if (defNode.dgetComplexContent(DadNode.RUNTIME_TREE) != null)
			newNode = new ComplexNode(true);
		else newNode = new SimpleNode(true);
		
		newNode.setDadNode(defNode);
		doAddChild(newNode, childIndex, repeatCount, mask);
		
		return newNode;
	}// doCreateChild
	
	final MomNode doCreateAndAppendChild(int childIndex, ExceptionMask mask)
									throws MomNodeException {
		// Create the relevant node (either a simple node or a branch) and
		// return this to the caller
		DadNode defNode = _complexDef.dgetChild(childIndex);
		MomNode newNode;
		if (defNode.dgetComplexContent(DadNode.RUNTIME_TREE) != null)
			newNode = new ComplexNode(true);
		else newNode = new SimpleNode(true);
		
		newNode.setDadNode(defNode);
		doAddChild(newNode, childIndex, -1, mask);
		
		return newNode;
	}// doCreateAndAppendChild
	
	/**
	 * Remove an existing child from this parent. Once the child is removed its
	 * parent is set to null.
	 * 
	 * @param oldChild
	 *        The child to remove
	 * @return the child node
	 * 
	 * @throws IllegalArgumentException
	 *         -if the child is not a direct descendant of this node
	 */
	public final MomNode removeChild(MomNode oldChild, ExceptionMask mask)
									throws MomNodeException {
		synchronized (_root) {
			if (oldChild._parent != this)
				throw new IllegalArgumentException("Child cannot be removed - does not belong to this parent");
			else {
				int childIndex = oldChild._myDefinitionIndex;
				// The child's recorded definition index and repeat are trusted; a node whose
				// parent field points here but that is not in the set would give -1.
				assert (childIndex < _childCount);
				int repeat = cnsRepeatNumberOf(childIndex, oldChild);
				assert (repeat > -1);
				
				return removeChild(childIndex, repeat, mask);
			}
		}// synchronized
	}// removeChild
	
	/**
	 * Remove an existing child from this parent using the repeat index
	 * 
	 * @param childIndex
	 * @param repeatCount
	 * @return the removed child node
	 */
	public final MomNode removeChild(int childIndex, int repeatCount, ExceptionMask mask) throws MomNodeException {
		synchronized (_root) {
			
			// Need to be expanded to be accurate with repeats etc
			if (!_isParcelExpanded)
				doExpand(false, false);
			
			// If the structure is already invalid then it has to be validated
			// again after this call
			boolean shouldPostCheck = structureValidityIsEstablished() && nodeHasStructureException();
			
			// Do dynamic checks *before* the child is removed
			if (shouldDoDynamicStructureValidation()) {
				StructureException mne = null;
				
				DadNode child = _complexDef.dgetChild(childIndex);
				int currentRepeats = cnsGetRepeatCount(childIndex);
				
				// Removing the chosen element of a choice leaves no choice
				if (currentRepeats == 1 && _complexDef.rgetCompositorType() == Compositor.CHOICE)
					switch (child.getSchemaEquivalentAsInt()) {
						case SchemaEquivalent.ELEMENT :
						case SchemaEquivalent.GROUP :
						case SchemaEquivalent.UNNAMED_MODELGROUP :
						case SchemaEquivalent.REPEATING_PARTICLE :
						case SchemaEquivalent.DUPLICATE_SIBLING :
						case SchemaEquivalent.WILDCARD :
							if (cnsGetMinRepeats(child) > 0 && getCurrentChoice() == childIndex)
								mne = madeNoChoiceException();
							break;
						default :
							break;
					}// switch
				
				// If there aren't enough repeats now then we can't remove
				// this!
				if (mne == null && cnsGetMinRepeats(child) >= currentRepeats)
					mne = tooFewChildrenException(childIndex);
				
				if (mne != null) {
					if (!mask.masks(mne))
						throw mne;
					addException(mne);
					shouldPostCheck = true;
				}
			}// shouldDo
			
			// The removal happens even when a masked exception was recorded.
			MomNode existing = cnsRemoveChildNode(childIndex, repeatCount);
			
			// Also need to fix up IDReconciler if necessary
			if (existing != null && (existing._containsID || existing._containsIDREF) && !existing.nodeIsEmpty())
				getIDReconciler().adjustForOldValue(existing);
			
			// Re-establish a good state
			if (shouldPostCheck)
				doRetrospectiveValidation();
			
			return existing;
		}
	}// removeChild
	
	/**
	 * Replace the old child with the new one at the same repeat index.
	 * 
	 * @param oldChild
	 *        The child node to replace
	 * @param newChild
	 *        The new child to replace this by
	 * @return oldChild
	 * @throws IllegalArgumentException
	 *         if oldChild has a different parent to <code>this</code>
	 */
	public final MomNode replaceChild(MomNode oldChild, MomNode newChild, ExceptionMask mask)
									throws MomNodeException {
		synchronized (_root) {
			if (oldChild._parent != this)
				throw new IllegalArgumentException("Child cannot be replaced - does not belong to this parent");
			else {
				int childIndex = oldChild._myDefinitionIndex;
				assert (childIndex < _childCount);
				int repeat = cnsRepeatNumberOf(childIndex, oldChild);
				assert (repeat > -1);
				
				// The fast path swaps nodes with no validation or ID bookkeeping. It is taken only
				// when everything is masked, no ID or IDREF is involved on either side, and
				// structure validity isn't being tracked.
				if (mask.equals(ExceptionMask.MaskEverything) && !oldChild._containsID
						&& !oldChild._containsIDREF && !newChild._containsID
						&& !newChild._containsIDREF && !structureValidityIsEstablished()) {
					cnsReplaceChildNode(childIndex, repeat, newChild);
				}
				else {
					// Otherwise remove the existing child and add the new one
					removeChild(childIndex, repeat, mask);
					addChild(newChild, childIndex, repeat, mask);
				}
				
				return oldChild;
			}// else
		}// synchronized
		
	}// replaceChild
	
	/**
	 * Remove all repetitions of the child definition at definitionIndex.
	 * 
	 * @param definitionIndex
	 */
	public final void removeAllRepetitions(int definitionIndex) {
		synchronized (_root) {
			// Without IDs and structure checking the children can simply be
			// dropped; otherwise each one is removed individually
			if (!_containsID && !_containsIDREF && !structureValidityIsEstablished())
				cnsRemoveAllRepetitions(definitionIndex);
			else {
				try {
					// Removal goes from the last repeat down so that the remaining indexes stay
					// valid while the list shrinks.
					for (int i = cnsGetRepeatCount(definitionIndex) - 1; i >= 0; i--)
						removeChild(definitionIndex, i, ExceptionMask.MaskEverything);
				} catch (MomNodeException sme) { // These should be caught by MaskEverything
					throw new IllegalStateException("MaskEverything failed", sme);
				}
			}
		}// synchronized
	}// removeAllRepetitions
	
	/**
	 * Removes all children of this node. This is quicker and easier than
	 * removing all children in turn
	 */
	public final void removeAllChildren() {
		synchronized (_root) {
			// Need to be expanded, else the parsed children come back on the next expansion
			if (!_isParcelExpanded)
				doExpand(false, false);
			
			// IDs are unregistered for the whole subtree in one call before the child sets are
			// dropped.
			if (_containsID || _containsIDREF)
				getIDReconciler().adjustForOldValue(this);
			
			for (int i = 0; i < _childCount; i++)
				for (int j = cnsGetRepeatCount(i) - 1; j >= 0; j--)
					cnsRemoveChildNode(i, j);
			
			if (structureValidityIsEstablished())
				doRetrospectiveValidation();
		}// synchronized
	}// removeAllChildren
	
	/**
	 * Get the child with the given definition index and repeat index.
	 * 
	 * @param childIndex
	 * @param repeatCount
	 * @return the child, or null if there is none at that repeat
	 * @throws UnrecognizedChildException
	 *         for an invalid child index
	 */
	public final MomNode getChild(int childIndex, int repeatCount){
		synchronized (_root) {
			validateChildIndex(childIndex);
			return doGetChild(childIndex, repeatCount);			
		}
	}// getChild
	
	final MomNode doGetChild(int childIndex, int repeatCount){
		if (!_isParcelExpanded)
			doExpand(false, false);
		
		return cnsGetChildNode(childIndex, repeatCount);
	}// doGetChild
	
	/**
	 * Return the chosen child if this is a CHOICE compositor, otherwise null.
	 * 
	 * @param repeatCount
	 *        the repeat index of the chosen child.
	 * @return the chosen child.
	 */
	public final MomNode getChosenChild(int repeatCount) {
		synchronized (_root) {
			if (_compositorType != Compositor.CHOICE)
				return null;
			
			int currentChoice = getCurrentChoice();
			if (currentChoice < 0)
				return null;
			
			return doGetChild(currentChoice, repeatCount);
		}// synchronized
	}// getChosenChild
	
	private void validateChildIndex(int childIndex) {
		if (childIndex >= 0 && childIndex < _childCount)
			return;
		else {
			if (_childCount == 0)
				throw new UnrecognizedChildException("complex node has no content");
			else throw new UnrecognizedChildException("child index must be between 0 and " + (_childCount - 1));
		}
	}// validateChildIndex
	
	// ////////////////////////////////////
	// Expansion
	// ////////////////////////////////////
	
	// Expand me recursively!
	@Override
	public final void expand() {
		expand(true);
	}// expand
	
	// Expand me with control over recursion
	public final void expand(boolean recurse) {
		synchronized (_root) {
			if (recurse)
				doExpand(true, true);
			else doExpand(false, false);
		}
	}// expand
	
	@Override
	public boolean isExpanded() {
		synchronized (_root) {
			return _isFullyExpanded;
		}
	}// isExpanded
	
	/**
	 * Expand this node: parse its parcel if that hasn't been done yet, or
	 * otherwise expand its children as requested.
	 */
	@Override
	final void doExpand(boolean expandBranches, boolean expandLeaves) {
		// Full expansion is final. A later call, even a non-recursive one, does nothing.
		if (_isFullyExpanded)
			return;
		
		if (_isParcelExpanded) { // bulk expansion of the children
			if (expandBranches || expandLeaves) {
				int limit;
				for (int i = 0; i < _childCount; i++) {
					limit = cnsGetRepeatCount(i);
					for (int j = 0; j < limit; j++)
						cnsGetChildNode(i, j).doExpand(expandBranches, expandLeaves);
				}
				// Full expansion is recorded only when both branches and leaves were expanded; a
				// branches-only pass leaves it false.
				_isFullyExpanded = expandBranches && expandLeaves;
			}
		}
		else {
			// Without any content there is nothing to expand from
			if (getRmc() == null || getParseContext() == null)
				throw new IllegalStateException("Unexpanded node without readable message content");
			
			// Dynamic checks are switched off during the parse so partially built children don't
			// raise structure errors. The previous setting is restored afterwards.
			boolean validationWasSuppressed = dynamicStructureValidationIsSuppressed();
			if (!validationWasSuppressed)
				setSuppressDynamicStructureValidation(true);
			
			getParseContext().beginParse(this);
			
			///////////////////////////////////////////
			// Special-case behaviour for variants: ensure that the children
			// 'look' like the base before proceeding and
			// undo the definition substitution afterwards
			NamedComponentType variantOf = _dadNode.isVariantOf();
			DadNode myTrueDad = _dadNode;
			boolean trueExpandLeaves = expandLeaves;
			if (variantOf != null) {
				// A variant is parsed as its base type. Its branches are expanded but not its
				// leaves, and the finally block restores the true definition and re-expands under
				// it.
				setDadNodeWithoutChecks(new TransientBaseDadNode(myTrueDad, variantOf));
				expandBranches = true;
				expandLeaves = false;
			}
			
			try {
				parseChildren(expandBranches, expandLeaves);
			} catch (ParseException pe) {
				// A child that failed partway through is removed completely. The parse exception
				// is recorded on this node rather than thrown, so expansion ends normally.
				if (pe._node != null) {
					try {
						/*
						 * If we have an incomplete child then we remove it from
						 * the children completely
						 */
						removeChild(pe._node, ExceptionMask.MaskEverything);
					} catch (MomNodeException e) {
						throw new RuntimeException(e);
					}
				}// remove the incomplete child
				addException(pe);
			} finally {
				if (variantOf != null) {
					setDadNodeWithoutChecks(myTrueDad);
					doExpand(true, trueExpandLeaves);
				}
			}// finally
			getParseContext().endParse(this);
			
			if (!validationWasSuppressed)
				setSuppressDynamicStructureValidation(false);
		}
	}// doExpand
	
	/**
	 * Parse used when the node's DadNode does not have a parser, i.e. its
	 * children are just consecutive blocks in the parcel
	 */
	short parseComplexNodeWithoutParser(boolean expandBranches, boolean expandLeaves,
						boolean isOnlyValidPossibility, int depth)
						throws ParseException, ParseContext.ParseRestart {
		ParseContext pc = getParseContext();
		if (pc == null) {
			throw new IllegalStateException("Parse Context cannot be null");
		}
		ReadableMessageContent rmc = pc._rmc;
		
		int startPosition = rmc.getPosition();
		foundByParser(-1, startPosition, -1);
		// Look for the case where we are re-parsing this whole structure
		// because of some nested dilemma.
		boolean failUncertain = false;
		// A restart snapshot whose length reaches exactly this depth means this node is where a
		// failed-uncertain alternative was taken, so its result must stay uncertain.
		if (!isOnlyValidPossibility && pc._restartSnapshot != null) {
			int[] restartSnapshot = pc._restartSnapshot;
			assert (restartSnapshot.length > depth && restartSnapshot[depth] != -1);
			if (restartSnapshot.length == depth + 1) {
				failUncertain = true;
				if (pc.parseTraceEnabled()) {
					String message = "       " + _dadNode.getName()
							+ " will have dilemma because we have incorporated a FAILED_UNCERTAIN node";
					pc.parseTrace(message, depth);
				}// trace
			}// snapshot length match
		}// snapshot not null
		
		ParseException exceptionFromParseChildren = null;
		int ourLimit = rmc.getLimit();
		try {
			parseChildren(expandBranches, expandLeaves, depth);
		} catch (ParseException pe) {
			exceptionFromParseChildren = pe;
		}
		
		/*
		 * In all cases, make sure that the limit is reset.
		 */
		rmc.setLimit(ourLimit);
		
		if (exceptionFromParseChildren != null) {
			if (exceptionFromParseChildren._node != null) {
				try {
					/*
					 * If we have an incomplete child then we remove it from the
					 * children completely
					 */
					removeChild(exceptionFromParseChildren._node, ExceptionMask.MaskEverything);
				} catch (MomNodeException e) {
					throw new RuntimeException(e);
				}
			}// remove the incomplete child
			addException(exceptionFromParseChildren);
			throw exceptionFromParseChildren;
		}
		
		// Synchronise to the current position
		_parcelEnd = rmc.getPosition();
		_payloadEnd = rmc.getPosition();
		
		// When this is the only valid possibility, the result is success unless the node is empty,
		// consumed nothing and is structurally invalid.
		if (isOnlyValidPossibility) {
			if (nodeIsEmpty() && getPayloadStart() == getPayloadEnd()) {
				doRetrospectiveValidation();
				if (nodeHasStructureException()) {
					return Parser.ABSENT;
				}
			}// empty and zero length
			return Parser.PRESENT;
		}// isOnly
		
		if (!nodeIsEmpty()) {
			doRetrospectiveValidation();
			if (nodeHasStructureException()) {
				if (pc._bestAttemptNodeParent == this) {
					if (pc.parseTraceEnabled())
						pc.parseTrace("       " + _dadNode.getName()
								+ " has dilemma because it has structure exception "
								+ "but there was a FAILED_UNCERTAIN inside it", depth);
					pc.reconsiderBestFailedAttempt(depth, this);
				}
				// An invalid node is treated as uncertain
				failUncertain = true;
				if (pc.parseTraceEnabled())
					pc.parseTrace("       " + _dadNode.getName() + " is uncertain node with structure exception",
										depth);
			}// had a exception
		}// not empty
		else
		{
			if (pc._bestAttemptNodeParent == this) {
				if (pc.parseTraceEnabled())
					pc.parseTrace("       " + _dadNode.getName()
										+ " has dilemma because it is empty but there was a FAILED_UNCERTAIN inside it",
										depth);
				pc.reconsiderBestFailedAttempt(depth, this);
			}
		}
		
		if (failUncertain) {
			pc.recordFailedUncertain(this, rmc.getPosition(), depth);
			return Parser.ABSENT;
		}// fail uncertain
		
		// Consuming bytes succeeds: result 0 with children, or 5 when nothing was built. Consuming
		// nothing is result 2.
		if (getPayloadStart() < getPayloadEnd()) // just a plain old positional
				// check!
			return nodeIsEmpty() ? Parser.SKIP_EMPTY_PARCEL : Parser.PRESENT;
		else return Parser.ABSENT;
	}// parseComplexNodeWithoutParser
	
	// Parse where the child DadNodes are encapsulated by a parser
	short parseComplexNodeWithParser(DadNode dadNode, Parser parser, Map formatProperties, boolean expandBranches,
						boolean expandLeaves, boolean isOnlyValidPossibility, int depth)
						throws ParseException, ParseContext.ParseRestart {
		ParseContext pc = getParseContext();
		if (pc == null)
			throw new IllegalStateException("Parse Context cannot be null");
		ReadableMessageContent rmc = pc._rmc;
		
		short parserResult;
		try {
			parserResult = parser.parse(dadNode, formatProperties, this, rmc, isOnlyValidPossibility);
		} catch (Exception e) {
			throwParseException(e, dadNode, this, rmc, depth);
			throw new IllegalStateException("throwParseException did not throw");
		}
		
		if (pc.parseTraceEnabled()) {
			String message = "      #" + pc._debugCount + " Parser says " + Parser.getDescriptionOfResult(parserResult);
			pc.parseTrace(message, depth);
		}
		
		ParseException exceptionFromParseChildren = null;
		UnrecognizedContentException uce = null;
		
		boolean doParseChildren;
		boolean doGetResultOfAttempt;
		switch (parserResult) {
			case Parser.PRESENT :
			case Parser.TYPE_PRESENT :
			case Parser.SKIP_EMPTY_PARCEL :
				// For results 0, 1 and 5, the children are parsed only when expansion is requested
				// or the parser left the parcel end open, and there is no parse exception yet.
				doParseChildren = (expandBranches || _parcelEnd == UNKNOWN_END) && !nodeHasParseException();
				doGetResultOfAttempt = false;
				break;
			case Parser.ATTEMPT :
				doParseChildren = true;
				doGetResultOfAttempt = true;
				break;
			case Parser.PRESENT_NOT_LAZY :
				doParseChildren = true;
				doGetResultOfAttempt = false;
				// Result 6 forces child parsing and is then reported as plain success (0).
				parserResult = Parser.PRESENT;
				break;
			default :
				doParseChildren = false;
				doGetResultOfAttempt = false;
				break;
		}
		
		if (!doParseChildren) {
			return parserResult;
		}
		
		// Parse the children from the start of the payload found by the parser
		int ourLimit = rmc.getLimit();
		try {
			rmc.setPosition(_payloadStart);
			rmc.setStart(_payloadStart);
			// A payload end of -1 means the parser set no end, so the current limit is kept.
			if (_payloadEnd != UNKNOWN_END) {
				rmc.setLimit(_payloadEnd);
			}
			
			parseChildren(expandBranches, expandLeaves, depth);
		} catch (ParseException pe) {
			exceptionFromParseChildren = pe;
		}
		rmc.setLimit(ourLimit);
		
		// Child errors are fatal only when the parser set no parcel end. With a known end the
		// content is bounded, so it carries on.
		if (exceptionFromParseChildren != null && _parcelEnd == UNKNOWN_END) {
			if (exceptionFromParseChildren._node != null) {
				try {
					/*
					 * If we have an incomplete child then we remove it from the
					 * children completely
					 */
					removeChild(exceptionFromParseChildren._node, ExceptionMask.MaskEverything);
				} catch (MomNodeException e) {
					throw new RuntimeException(e);
				}
			}// remove the incomplete child
			addException(exceptionFromParseChildren);
			throw exceptionFromParseChildren;
		}
		
		// Set the payload end if the parser has not done so
		if (_payloadEnd == UNKNOWN_END)
			_payloadEnd = rmc.getPosition();
		else if (_payloadEnd > rmc.getPosition()) {
			// Content left over: either restart with unlimited parsing or
			// record it as unrecognized
			uce = new UnrecognizedContentException(rmc.getPosition(), _payloadEnd);
			if (pc.parseTraceEnabled())
				pc.parseTrace("       " + _dadNode.getName() + " has unrecognized content", depth);
			pc.reconsiderBestFailedAttempt(depth, this);
			
			// The first time leftover content appears, the whole message is re-parsed in unlimited
			// mode. It is recorded as unrecognized only once already unlimited, or when the result
			// is still being attempted (4).
			if (pc._parse_ALL_unlimited || parserResult == Parser.ATTEMPT) {
				addException(uce);
			} else {
				pc._parse_ALL_unlimited = true;
				pc.restartFromBeginning();
			}
		}// positional check
		
		try {
			if (doGetResultOfAttempt) {
				// An attempt that hit errors or leftover content fails (2) without asking the
				// parser.
				if (exceptionFromParseChildren != null || uce != null) {
					return Parser.ABSENT;
				}
				parserResult = parser.getResultOfAttempt(dadNode, formatProperties, this, rmc, isOnlyValidPossibility);
			} else parser.parseAfterChildren(dadNode, formatProperties, this, rmc, isOnlyValidPossibility);
		} catch (Exception e) {
			throwParseException(e, dadNode, this, rmc, depth);
			throw new IllegalStateException("throwParseException did not throw");
		}
		
		// Set the parcel end if the parser has not done so
		if (_parcelEnd == UNKNOWN_END)
			_parcelEnd = rmc.getPosition();
		
		return parserResult;
	}// parseComplexNodeWithParser
	
	/**
	 * Return the result of the attempt to parse the node, based on whether
	 * anything was consumed and whether the node is empty.
	 */
	public short parseAttemptResult(ReadableMessageContent rmc) {
		// With no parcel end yet, the current read position stands in for it; consuming nothing
		// gives 2.
		int checkPosition = (_parcelEnd == UNKNOWN_END) ? rmc.getPosition() : _parcelEnd;
		if (_parcelStart == checkPosition)
			return Parser.ABSENT;
		else return nodeIsEmpty() ? Parser.SKIP_EMPTY_PARCEL : Parser.PRESENT;
	}// parseAttemptResult
	
	/**
	 * Read the children according to the schema definition, repeating the
	 * parse when a ParseRestart is thrown.
	 * 
	 * @param expandBranches
	 *        whether branch children are to be expanded
	 * @param expandLeaves
	 *        whether leaf children are to be expanded
	 */
	final void parseChildren(boolean expandBranches, boolean expandLeaves)
						throws ParseException {
		// Each ParseRestart re-runs the whole pass from the payload start with the updated parse
		// context. The loop ends only on a normal return or a ParseException.
		while (true) {
			try {
				ReadableMessageContent rmc = getRmc();
				if (rmc == null)
					throw new IllegalStateException("Message Content cannot be null");
				
				// If we are already initialised then go back to our start
				// position
				if (_payloadStart >= 0) {
					// A node whose parcel is already known is re-read within its own payload
					// bounds.
					rmc.setPosition(_payloadStart);
					rmc.setStart(_payloadStart);
					rmc.setLimit(_payloadEnd);
				}
				
				int depth = 0;
				parseChildren(expandBranches, expandLeaves, depth);
				
				// make sure that we have passed all of this complex node
				if (_payloadEnd <= rmc.getPosition())
					return;
				
				UnrecognizedContentException uce;
				uce = new UnrecognizedContentException(rmc.getPosition(), _payloadEnd);
				ParseContext pc = getParseContext();
				if (pc != null) {
					if (pc.parseTraceEnabled())
						pc.parseTrace("       " + _dadNode.getName() + " has unrecognized content", depth);
					pc.reconsiderBestFailedAttempt(depth, this);
					
					if (pc._parse_ALL_unlimited) {
						addException(uce);
					} else {
						pc._parse_ALL_unlimited = true;
						pc.restartFromBeginning();
					}
				}// parse context not null
				
				return;
			} catch (ParseContext.ParseRestart pr) {
				/* repeat for a second pass if we threw ParseRestart */
			}
		}
	}// parseChildren
	
	final void parseChildren(boolean expandBranches, boolean expandLeaves, int depth)
						throws ParseException, ParseContext.ParseRestart {
		_isParcelExpanded = true;
		ParseContext pc = getParseContext();
		if (pc == null) {
			throw new IllegalStateException("Parse Context cannot be null");
		}
		ReadableMessageContent rmc = pc._rmc;
		int[] restartSnapshot = pc._restartSnapshot;
		
		///////////////////////////////////////////
		// Special-case behaviour for variants: ensure that the children 'look'
		// like the base before proceeding and
		// undo the definition substitution afterwards
		NamedComponentType variantOf = _dadNode.isVariantOf();
		DadNode myTrueDad = _dadNode;
		boolean trueExpandLeaves = expandLeaves;
		if (variantOf != null) {
			setDadNodeWithoutChecks(new TransientBaseDadNode(myTrueDad, variantOf));
			expandBranches = true;
			expandLeaves = false;
		}
		
		// This is set before parsing so nested doExpand calls see the intended depth of expansion.
		_isFullyExpanded = expandBranches && expandLeaves;
		try {
			boolean[] childSatisfied = new boolean[_childCount];
			int lastSuccess = -1;
			
			// In a restart case we jump to the child index recorded in the
			// restart snapshot for this depth
			boolean inRestart = false;
			int childIndex = 0;
			// While restarting, parsing resumes at the child index recorded for this depth instead
			// of child 0.
			if (restartSnapshot != null) {
				assert (restartSnapshot.length > depth && restartSnapshot[depth] != -1);
				inRestart = true;
				childIndex = restartSnapshot[depth];
			}
			
			while (true) {
				if (rmc.readExhausted() || childIndex >= _childCount) {
					break;
				}
				
				int startPosition = rmc.getPosition();
				DadNode childType = _complexDef.dgetChild(childIndex);
				TypeSpecification parserTypeSpec = childType.getEffectiveTypeSpecification();
				Parser parser = childType.dgetParser();
				FormatSpecifications fs = childType.dgetFormatSpecifications();
				Map formatProperties = (fs == null) ? Collections.emptyMap() : fs.dgetPropertiesMap();
				
				HashMap absentParsers = _root.getAbsentParsers(startPosition);
				
				// Search for the lookahead node
				TypeSpecification lookaheadTypeSpec = null;
				Object glassSlipper = null;
				MomNode lookaheadNode = _root.getLookaheadNode(startPosition);
				if (lookaheadNode != null && lookaheadNode._parcelStart == startPosition) {
					lookaheadTypeSpec = lookaheadNode._dadNode.getEffectiveTypeSpecification();
					glassSlipper = lookaheadNode._lookaheadGlassSlipper;
				}
				
				// Check the absent-parser map and the lookahead MomNode to avoid trying something that
				// has already failed at this position
				MomNode prefoundNode = null;
				boolean doParsing;
				if (inRestart) {
					doParsing = true;
				} else {
					// Parsing is skipped when this format's parser is known to be absent at this
					// position. Absent only a null map allows parsing; a null format spec with a
					// non-null map disables it.
					doParsing = absentParsers == null || (fs != null && !absentParsers.containsKey(fs.dgetParserInfo()));
					// Use the glass slipper to avoid parsing again if the
					// type specifications match up
					if (doParsing && parser != null && lookaheadTypeSpec != null && parserTypeSpec != null
										&& parserTypeSpec.hasSameContentStructureAs(lookaheadTypeSpec)) {
						// A lookahead node already parsed at this position with the same content
						// structure is reused when the parser accepts its glass slipper. Otherwise
						// this child isn't tried again here.
						if (parser.cinderella(childType, formatProperties, glassSlipper)) {
							if (pc.parseTraceEnabled())
								pc.parseTrace("     glass slipper fits " + childType.getName(), depth);
							prefoundNode = lookaheadNode;
						} else doParsing = false;
					}
				}
				
				int childRepetitionsFound = 0;
				if (doParsing) {
					childRepetitionsFound = parseChild(childIndex, parser, formatProperties, expandBranches,
										expandLeaves, prefoundNode, depth);
				}// doParsing
				
				// During a restart the recorded child counts as a match even if nothing new was
				// added, so the loop moves forward from it.
				if (childRepetitionsFound <= 0 && !inRestart) { // no match
					childIndex++;
				} else { // Match
					_root.clearLookaheadNode(startPosition);
					
					// For a sequence-all (2) each match goes back to child 0 so children may
					// appear in any order. A choice (1) stops at its first match.
					if (_compositorType == Compositor.ALL) {
						// A sequence-all starts again from the first child
						childSatisfied[childIndex] = cnsIsFull(childIndex);
						lastSuccess = childIndex;
						childIndex = 0;
					} else {
						// A choice is complete as soon as a child matches
						if (_compositorType == Compositor.CHOICE)
							return;
						childIndex++;
					}
				}
				
				// For a sequence-all skip over the children which are already
				// satisfied
				if (_compositorType == Compositor.ALL) {
					// After a sequence-all match, the just-matched child and children already full
					// are skipped. In unlimited mode full children are tried again.
					while (childIndex < _childCount) {
						if (lastSuccess == childIndex) {
							childIndex++;
							continue;
						}
						if (pc._parse_ALL_unlimited || !childSatisfied[childIndex])
							break;
						childIndex++;
					}
				}// SEQUENCE_ALL correction
				inRestart = false;
			}
		} finally {
			if (variantOf != null) {
				setDadNodeWithoutChecks(myTrueDad);
				doExpand(true, trueExpandLeaves);
			}// reset/undo transient setDadNode
		}// cleanup for variants
	}// parseChildren
	
	/**
	 * Parse the repetitions of one child definition.
	 * 
	 * @return the number of child nodes added
	 */
	private int parseChild(int definitionIndex, Parser parser, Map formatProperties, boolean expandBranches,
										boolean expandLeaves, MomNode lookahead, int depth)
										throws ParseException, ParseContext.ParseRestart {
		ParseContext pc = getParseContext();
		if (pc == null) {
			throw new IllegalStateException("Parse Context cannot be null");
		}
		ReadableMessageContent rmc = pc._rmc;
		int[] restartSnapshot = pc._restartSnapshot;
		
		DadNode childDad = _complexDef.dgetChild(definitionIndex);
		ComplexContentInterface childComplex = childDad.dgetComplexContent(DadNode.RUNTIME_TREE);
		
		boolean inRestart = false;
		if (restartSnapshot != null) {
			assert (restartSnapshot.length > depth && restartSnapshot[depth] != -1);
			// A snapshot ending at this depth marks the reinstatement point: parsing continues
			// after the last child, and the snapshot is cleared. A longer snapshot means re-parse
			// that child from its start.
			if (restartSnapshot.length == depth + 1)
			{
				inRestart = false;
				
				// Reinstate the child node. Set the position to be at the end
				// of it.
				MomNode reinstatedChild = cnsGetChildNode(definitionIndex, cnsGetRepeatCount(definitionIndex) - 1);
				if (reinstatedChild != null) {
					rmc.setPosition(reinstatedChild._parcelEnd);
					rmc.setStart(reinstatedChild._parcelEnd);
					pc._restartSnapshot = null; // reset this
				} // childExists
			}// we are in the reinstatement position
			else
			{
				inRestart = true; // en route to the reinstatement
				
				// move back to parse again the child at which we had a dilemma
				MomNode restartNode = cnsGetChildNode(definitionIndex, cnsGetRepeatCount(definitionIndex) - 1);
				if (restartNode != null) {
					rmc.setPosition(restartNode._parcelStart);
					rmc.setStart(restartNode._parcelStart);
				} // childExists
			}// not in reinstatement position
		}// not null
		
		int skippedRepeats = 0;
		int addedNodeCount = 0;
		// In unlimited sequence-all mode with a parser, repeats continue past the maximum, so
		// overflow is reported later by validation instead of stopping the parse.
		boolean parseUnlimitedAll = (parser != null && _compositorType == Compositor.ALL && pc._parse_ALL_unlimited);
		
		while (parseUnlimitedAll || !cnsIsFull(definitionIndex) || inRestart) {
								
			// If there is a lookahead node that has already been parsed and we
			// haven't restarted then reinstate it into its rightful place
			if (inRestart || lookahead == null) {
				if (rmc.readExhausted())
					break;
				
				MomNode childNode;
				int startPosition = rmc.getPosition();
				
				// In a restart we repeat the node at which the restart point
				// was recorded
				if (inRestart) {
					int repeatCount = cnsGetRepeatCount(definitionIndex);
					childNode = cnsGetChildNode(definitionIndex, repeatCount - 1);
					if (pc.parseTraceEnabled()) {
						String message = "Doing restart for " + childDad.getName() + "[" + repeatCount + "]";
						pc.parseTrace(message, depth);
					}// trace
					assert (childNode != null);
					inRestart = false;
				}// inRestart
				else // add new simple node or complex node
				{
					if (childComplex != null)
						childNode = _root.makeComplexNode();
					else childNode = _root.makeSimpleNode();
					cnsAppendChildNode(definitionIndex, childNode);
					++addedNodeCount;
				}
				
				int rptCount = cnsGetRepeatCount(definitionIndex);
				// A repeat is mandatory (the only valid possibility) only while within the
				// minimum: in a sequence (0), or in a choice beyond the first repeat.
				boolean isOnlyValidPossibility = rptCount <= cnsGetMinRepeats(childDad) &&
				(_compositorType == Compositor.SEQUENCE || (_compositorType == Compositor.CHOICE &&
						rptCount > 1));
				
				short parserResult = MomNode.parseNode(childDad, parser, formatProperties, childNode, expandBranches,
									expandLeaves, isOnlyValidPossibility, depth + 1);
				
				// Treat the result as failed if unrecognized content was found
				// anywhere inside the child
				if (parserResult == Parser.TYPE_PRESENT && childNode._hasEverHadExceptions) {
					UnrecognizedContentDuringParseRecursion ucdpr = new UnrecognizedContentDuringParseRecursion();
					ucdpr.recurse(childNode);
					if (ucdpr._hasUnrecognizedContent)
						parserResult = Parser.ABSENT;
				}
				
				if (parserResult == Parser.PRESENT) {
					if (childComplex == null && expandLeaves)
						childNode.doExpand(false, false);
					
					rmc.setPosition(childNode._parcelEnd);
					rmc.setStart(childNode._parcelEnd);
					
					skippedRepeats = 0;
					continue; // to the next repeat
				} else if (parserResult == Parser.SKIP_EMPTY_PARCEL) {
					rmc.setPosition(childNode._parcelEnd);
					rmc.setStart(childNode._parcelEnd);
					
					skippedRepeats++;
					continue; // on to the next one
				} else { // the Parser or children failed
					  /*
					   * Remove the childNode and break out
					   */
					cnsRemoveChildNode(definitionIndex, cnsGetRepeatCount(definitionIndex) - 1);
					--addedNodeCount;
					
					// Remember that this parser is absent at this position
					if (parserResult == Parser.TYPE_ABSENT) {
						FormatSpecifications fs = childDad.dgetFormatSpecifications();
						ParserInfo pi = fs == null ? null : fs.dgetParserInfo();
						putAbsentParser(startPosition, pi);
					}
					
					// A result-1 node is kept as a lookahead for a later definition to reuse.
					// Other failures are returned to the spare pool, except the best attempt node,
					// which the parse context still refers to.
					if (parserResult == Parser.TYPE_PRESENT) {
						// Keep the node as a lookahead node so that it can be
						// presented again
						setLookaheadNode(startPosition, childNode);
					}
					else if (childNode != pc._bestAttemptNode) // the best attempt node must not be spared
					{
						if (childComplex != null)
							spareNode((ComplexNode) childNode);
						else spareNode((SimpleNode) childNode);
					}
					
					// A failed repeat rewinds to where it started so the next definition reads the
					// same bytes.
					rmc.setPosition(startPosition);
					rmc.setStart(startPosition);
					
					break;
				}// child failed
			}// No lookahead node - add to this node
			else { // We are parsing using a lookahead MomNode - use it without
					// calling the parser (again)
				if (lookahead._dadNode != childDad) {
					lookahead.setDadNode(childDad);
					if (lookahead instanceof ComplexNode && !((ComplexNode) lookahead)._isFullyExpanded) {
						lookahead.doRetrospectiveValidation();
					} else lookahead.validateStructure();
				}
				cnsAppendChildNode(definitionIndex, lookahead);
				++addedNodeCount;
				
				rmc.setPosition(lookahead._parcelEnd);
				rmc.setStart(lookahead._parcelEnd);
				lookahead = null;
			}// using the lookahead node
			
		}// while adding elements
		
		// Remove the trailing repeats which did not consume any content
		if (_compositorType != Compositor.ALL) {
			for (; skippedRepeats-- > 0;)
				cnsRemoveChildNode(definitionIndex, cnsGetRepeatCount(definitionIndex) - 1);
		}
		
		return addedNodeCount; // The number of nodes added to the complex
	}// parseChild
	
	/**
	 * @return the name of this element and also add on any identifier that is
	 *         also used as its parse tag so that it is easily seen what the
	 *         original tag value was.
	 */
	public String taggedChildName(int childIndex) {
		DadNode defNode = _complexDef.dgetChild(childIndex);
		String name = defNode.getName().toString();
		
		FormatSpecifications formatSpec = defNode.dgetFormatSpecifications();
		Parser p = defNode.dgetParser();
		if (p != null) {
			String tag = p.getTagForDisplay(formatSpec);
			if (tag != null) {
				name += " (" + tag + ")";
			}
		}
		return name;
	}// taggedChildName
	
	/**
	 * Exception for a child definition which has too few occurrences
	 */
	private MomNodeException tooFewChildren(int childIndex) {
		DadNode defNode = _complexDef.dgetChild(childIndex);
		// Exactly one mandatory occurrence (min 1, max 1) with none found gets the specific
		// MISSING_MANDATORY message.
		if (cnsGetRepeatCount(childIndex) == 0 && cnsGetMinRepeats(defNode) == 1 && cnsGetMaxRepeats(defNode) == 1) {
			return new StructureException(StructureExceptionType.MISSING_MANDATORY, "Mandatory field " // $NON-NLS-1$
								+ taggedChildName(childIndex) + " not found"); // $NON-NLS-1$
		}// One Mandatory field not found
		else {
			return tooFewChildrenException(childIndex);
		}// else
	}// tooFewChildren
	
	// ///////////////////////////////////////////
	private MomNodeException tooManyChildren(int childIndex, int maxAllowed, int found) {
		// One prohibited field found
		if (maxAllowed == 0) {
			String s = taggedChildName(childIndex) + " is prohibited here"; // $NON-NLS-1$
			return new StructureException(StructureExceptionType.PROHIBITED, s);
		}// zero
		else { // More then one repetition
			String msg = "Only " + maxAllowed + " occurrences of " + taggedChildName(childIndex) // $NON-NLS-1$
				+ " are allowed - found " + found;
			return new StructureException(
					(maxAllowed == 1) ? StructureExceptionType.DUPLICATE_CHILD : StructureExceptionType.TOO_MANY_CHILDREN, msg);
		}// else
	}// tooManyChildren
	
	public ComplexNode getElementWithID(String id) {
		return getIDReconciler().getElementWithID(id);
	}// getElementWithID
	
	// ////////////////////////////////////
	// Validation
	// ////////////////////////////////////
	
	/**
	 * Structure validation. An expanded empty node is validated alone,
	 * otherwise every node of the structure is validated.
	 */
	@Override
	void doValidateStructure() {
		// An empty, fully expanded node is validated alone. Otherwise the whole tree from the root
		// is validated, because a child change can affect ancestors.
		if (_isFullyExpanded && nodeIsEmpty()) {
			doRetrospectiveValidation();
		} else {
			MomRecursion r = new MomRecursion() {
				@Override
				public boolean preCallback(ComplexNode origin, ComplexNode branch)
									{
					branch.doRetrospectiveValidation();
					return true;
				}// preCallback()
				
				@Override
				public void leafCallback(ComplexNode origin, SimpleNode leaf){
					leaf.doRetrospectiveValidation();
				}
			};// recursion
			r.recurse(_root);
		}
	}// doValidateStructure
	
	/**
	 * Validate the structure of this node against its definition: the number
	 * of occurrences of each child and, for a CHOICE, that exactly one choice
	 * has been made.
	 */
	@Override
	final void doRetrospectiveValidation() {
		// Nothing to validate if there is a parse exception
		if (nodeHasParseException())
			return;
		
		// Old structure exceptions are cleared first so results from earlier validations don't
		// pile up.
		nodeRemoveExceptions(StructureException.RevealStructureExceptions);
		
		int currentChoice = -1;
		// A choice without any children can be empty
		boolean choiceCanBeEmpty = _childCount == 0;
		
		for (int x = 0; x < _childCount; x++) {
			DadNode child = _complexDef.dgetChild(x);
			int rptCount = cnsGetRepeatCount(x);
			int minRepeats = cnsGetMinRepeats(child);
			
			boolean checkMin;
			
			boolean isParticle; // used within CHOICE processing
			switch (child.getSchemaEquivalentAsInt()) {
				case SchemaEquivalent.ELEMENT :
				case SchemaEquivalent.GROUP :
				case SchemaEquivalent.UNNAMED_MODELGROUP :
				case SchemaEquivalent.REPEATING_PARTICLE :
				case SchemaEquivalent.DUPLICATE_SIBLING :
				case SchemaEquivalent.WILDCARD :
					isParticle = true;
					break;
				default :
					isParticle = false;
					break;
			}// switch to determine particle-ness
			
			// A nillable node with no real content checks minimums only for non-particle children
			// other than kind 10, and may be empty.
			if (isNillableAndNoChildren()) {
				checkMin = !isParticle && (child.getSchemaEquivalentAsInt() != SchemaEquivalent.TEXT);
				choiceCanBeEmpty = true;
			} else if (_compositorType == Compositor.CHOICE) { // Verify that we have a single choice
				if (!isParticle) { // The child controls its status fully
					checkMin = true;
				} else {
					if (rptCount > 0) {
						if (currentChoice == -1)
							currentChoice = x;
						else {
							addException(madeTwoChoicesException(currentChoice, x));
						}
					}
					
					choiceCanBeEmpty |= (minRepeats == 0);
					
					// In a CHOICE, the minimum applies only to the selected particle; unselected
					// alternatives may have none.
					checkMin = currentChoice == x;
				}
			}// CHOICE
			else {
				checkMin = true;
			}
			
			if (checkMin && rptCount < minRepeats)
				addException(tooFewChildren(x));
			else if (cnsHasOverflowed(x)) {
				addException(tooManyChildren(x, cnsGetMaxRepeats(child), cnsGetRepeatCount(x)));
			}// Maximum issue
		}// for all children to check their number
		
		// A CHOICE must have a choice made unless it can be empty
		if (_compositorType == Compositor.CHOICE && currentChoice == -1 && !choiceCanBeEmpty)
			addException(madeNoChoiceException());
	}// doRetrospectiveValidation()
	
	/**
	 * Return the first unmasked structure exception on this node.
	 * 
	 * @return the said structure exception or null if this node has no such
	 *         error
	 */
	public StructureException getStructureException() {
		synchronized (_root) {
			if (_exceptionList != null) {
				MomNodeException[] mn = nodeGetUnmaskedExceptions(StructureException.RevealStructureExceptions);
				if (mn != null && mn.length > 0)
					return (StructureException) mn[0];
			}
			return null;
		}
	}// getStructureException
	
	// True if this node has an unmasked structure exception
	boolean nodeHasStructureException() {
		if (_exceptionList == null)
			return false;
		else return nodeHasUnmaskedExceptions(StructureException.RevealStructureExceptions);
	}// nodeHasStructureException
	
	/**
	 * Copy the content of <code>from</code> into this node according to the
	 * compatibility of the two definitions.
	 * 
	 * @param compatibility
	 * @param from
	 */
	@Override
	final void copyTarget(short compatibility, MomNode from) {
		if (from == null || from == this) {
			return;
		}
		
		// Make sure that the source is expanded before copying
		from.doExpand(false, false);
		
		// Compatibility 1 and 11 mean identical definitions: children are copied with their own
		// definitions and the compatibility value is passed down unchanged.
		boolean identicalDefinitions = (compatibility == DadNodeUtils.CONTENT_IDENTICAL) || (compatibility == DadNodeUtils.CONTENT_CLONE);
		
		switch (compatibility) {
			// Cases 5, 6 and 8 copy through the XSD extension base (of the target, of the source,
			// or their common ancestor) and return without copying the rest.
			case DadNodeUtils.CONTENT_XSDSUPERSET : {
				MomNode baseContent = MomNodeUtils.getBaseOfXsdExtension(this, from._dadNode, true);
				if (baseContent != null) {
					compatibility = DadNodeUtils.compareContent(baseContent._dadNode, from._dadNode, DadNodeUtils.COMPAT_2_TO_1);
					baseContent.copyTarget(compatibility, from);
				}
				return;
			}
				
			case DadNodeUtils.CONTENT_XSDSUBSET : {
				MomNode baseContent = MomNodeUtils.getBaseOfXsdExtension(from, _dadNode, false);
				if (baseContent != null) {
					compatibility = DadNodeUtils.compareContent(_dadNode, baseContent._dadNode, DadNodeUtils.COMPAT_2_TO_1);
					copyTarget(compatibility, baseContent);
				}
				return;
			}
				
			case DadNodeUtils.CONTENT_COMMON_XSDSUBSET : {
				TypeSpecification myTs = _dadNode.getEffectiveTypeSpecification();
				TypeSpecification fromTs = from._dadNode.getEffectiveTypeSpecification();
				TypeSpecification commonTs = myTs.getCommonAncestor(fromTs);
				if (commonTs == null) {
					throw new IllegalStateException("CONTENT_COMMON_XSDSUBSET parameter is not correct");
				}
				DadNode commonDad = ComponentDefinition.getDadNode(commonTs);
				
				MomNode fromBaseContent = MomNodeUtils.getBaseOfXsdExtension(from, commonDad, false);
				if (fromBaseContent != null) {
					MomNode myBaseContent = MomNodeUtils.getBaseOfXsdExtension(this, commonDad, true);
					if (myBaseContent != null) {
						compatibility = DadNodeUtils.compareContent(myBaseContent._dadNode, fromBaseContent._dadNode, DadNodeUtils.COMPAT_2_TO_1);
						myBaseContent.copyTarget(compatibility, fromBaseContent);
					}
				}
				return;
			}
			
			default :
				break;
		}
		
		assert (from instanceof ComplexNode);
		ComplexNode cnFrom = (ComplexNode) from;
		
		boolean prohibitedChildrenSkipped = false;
		
		for (int i = 0; i < _childCount; i++) {
			DadNode outChildDef;
			short childDefCompat;
			
			// Only the leading definition indexes shared with the source are copied; the rest of
			// the target is left untouched.
			if (i >= cnFrom._childCount) // no more children in the source
				return;
				
			outChildDef = _complexDef.dgetChild(i);
			if (identicalDefinitions) {
				childDefCompat = compatibility;
			} else {
				DadNode inChildDef = cnFrom._complexDef.dgetChild(i);
				
				childDefCompat = DadNodeUtils.compareContent(outChildDef, inChildDef, DadNodeUtils.COMPAT_2_TO_1);
				
				switch (childDefCompat) {
					// Compatibility 9 and 10 children are skipped, and so is a differently named
					// child unless it matches the out child's named component.
					case DadNodeUtils.CONTENT_COMMONANCESTOR_INCOMPATIBLE :
					case DadNodeUtils.CONTENT_UNRELATED :
						continue;
					
					default :
						if (!outChildDef.getName().strequals(inChildDef.getName())) {
							// Accept a differently named child only if it is compatible
							// with the named component of the out child
							NamedComponent requiredNC = outChildDef.dgetDefiningNamedComponent();
							if (requiredNC != null && DadNodeUtils.isCompatibleWithNamedComponent(inChildDef, requiredNC))
								break;
							continue;
						}
						break;
				}
			}
			
			int maxRepeats = cnsGetMaxRepeats(outChildDef);
			int fromLimit = cnFrom.cnsGetRepeatCount(i);
			
			// Remove our existing children if they are to be replaced
			int myCurrentRepetitions = cnsGetRepeatCount(i);
			// Existing repeats are replaced when the source has some. In a CHOICE they are always
			// cleared, so only one alternative remains.
			if (myCurrentRepetitions > 0 && (_compositorType == Compositor.CHOICE || fromLimit > 0)) {
				if (_containsID || _containsIDREF) {
					for (int j = 0; j < myCurrentRepetitions; j++) {
						MomNode existing = cnsRemoveChildNode(i, 0);
						
						// Also need to fix up IDReconciler if necessary
						if (existing != null && (existing._containsID || existing._containsIDREF) && !existing.nodeIsEmpty())
							getIDReconciler().adjustForOldValue(existing);
					}
				} else {
					cnsRemoveAllRepetitions(i);
				}
			}// anything to remove
			
			// Prohibited or over-limit children are dropped or truncated, except under
			// compatibility 11, which copies them exactly. Under 1, any skipping stops the
			// source's exceptions from being copied.
			if (maxRepeats == 0) { // Prohibited child
				switch (compatibility) {
					case DadNodeUtils.CONTENT_IDENTICAL :
						prohibitedChildrenSkipped = (fromLimit > 0);
						continue;
					
					case DadNodeUtils.CONTENT_CLONE :
						break;
					
					default :
						continue;
				}
			} else if (maxRepeats > 0 && fromLimit > maxRepeats) {
				switch (compatibility) {
					case DadNodeUtils.CONTENT_IDENTICAL :
						prohibitedChildrenSkipped = true;
						fromLimit = maxRepeats;
						break;
					
					case DadNodeUtils.CONTENT_CLONE :
						break;
					
					default :
						fromLimit = maxRepeats;
						break;
				}
			}
			
			for (int j = 0; j < fromLimit; j++) {
				MomNode outNode;
				short childMomNodeCompat;
				MomNode inNode = cnFrom.cnsGetChildNode(i, j);
				if (inNode == null) {
					throw new IllegalStateException("Unable to retrieve Mom node");
				}
				
				if (identicalDefinitions) {
					outNode = MomNode.makeMom(inNode._dadNode);
					childMomNodeCompat = childDefCompat;
				} else {
					outNode = MomNode.makeMom(outChildDef);
					
					// Override the out node's definition if required by the in node
					outNode = MomNodeUtils.maybeOverrideFromCopy(inNode, outNode);
					childMomNodeCompat = DadNodeUtils.compareContent(outNode._dadNode, inNode._dadNode, DadNodeUtils.COMPAT_2_TO_1);
				}// not identical definition
				
				cnsAppendChildNode(i, outNode);
				
				outNode.copyTarget(childMomNodeCompat, inNode);
			}// copying children from correct array
		}// repeating children from each child group
		
		boolean needValidation = structureValidityIsEstablished();
		
		// Compatibility 11 copies user data and history. It also copies content exceptions instead
		// of revalidating, when both sides track structure validity.
		if (compatibility == DadNodeUtils.CONTENT_CLONE) {
			_userdata = from._userdata;
			if (needValidation && from.structureValidityIsEstablished()) {
				nodeReplicateExceptions(from, ExceptionMask.RevealContentAndHistoryExceptions);
				needValidation = false; // we will accept it as is
			} else
			nodeReplicateExceptions(from, ExceptionMask.RevealHistoryExceptionsOnly);
		}
		else if (compatibility == DadNodeUtils.CONTENT_IDENTICAL && !prohibitedChildrenSkipped) {
			if (needValidation && from.structureValidityIsEstablished()) {
				nodeReplicateExceptions(from, ExceptionMask.RevealContentExceptionsOnly);
				needValidation = false; // no longer necessary
			}
		}
		
		if (needValidation)
			doRetrospectiveValidation();
	}// copyTarget
	
	/**
	 * Format this node and its descendants. If the parcel is still current it
	 * is copied unchanged unless ignoreParcel is set.
	 * 
	 * @param wmc
	 *        The content to write to
	 * @param ignoreParcel
	 *        True if we want this to be formatted from children rather than
	 *        from parcel if it is good
	 * @throws WriteMessageContentException
	 */
	@Override
	final void doFormat(WritableMessageContent wmc, boolean ignoreParcel)
						throws WriteMessageContentException {
		// If this is good and we haven't modified it then pass it on unmodified
		if (!ignoreParcel && _parcelFormatIsCurrent) {
			// An unchanged node is copied byte for byte from its parcel, so untouched regions keep
			// their original encoding.
			ReadableMessageContent rmc = getRmc();
			if (rmc != null)
				wmc.append(rmc, _parcelStart, _parcelEnd);
			return;
		}
		
		// Otherwise build up from children
		 doExpand(false,false);
		 
		Parser parser = _dadNode.dgetParser();
		if (parser != null) {
			FormatSpecifications fs = _dadNode.dgetFormatSpecifications();
			Map properties = (fs == null) ? Collections.emptyMap() : fs.dgetPropertiesMap();
			parser.formatBeforeChildren(_dadNode, properties, this, wmc);
			doFormatChildren(wmc, ignoreParcel);
			parser.formatAfterChildren(_dadNode, properties, this, wmc);
		} else doFormatChildren(wmc, ignoreParcel);
	}// doFormat
	
	// Format my children (assuming that 'this' node's formatBeforeChildren()
	// method has executed already.
	private void doFormatChildren(WritableMessageContent wmc, boolean ignoreParcel)
						throws WriteMessageContentException {
		// Special-case behaviour for variants: ensure that the children 'look'
		// like the base before proceeding and
		// undo the definition substitution afterwards
		NamedComponentType variantOf = _dadNode.isVariantOf();
		DadNode myTrueDad = _dadNode;
		if (variantOf != null) {
			setDadNodeWithoutChecks(new TransientBaseDadNode(myTrueDad, variantOf));
		}
		
		try {
			boolean filledAbsentChild = false;
			for (int i = 0; i < _childCount; i++) {
				DadNode childDef = _complexDef.dgetChild(i);
				int childMaxRepeats = cnsGetMaxRepeats(childDef);
				
				int limit = cnsGetRepeatCount(i);
				int j;
				for (j = 0; j < limit; j++) {
					MomNode childNode = cnsGetChildNode(i, j);
					childNode.doFormat(wmc, ignoreParcel);
				}
						
				// Format the absent repeats up to the maximum
				if (j < childMaxRepeats && absentRepeatsNeedFilling(i, filledAbsentChild)) {
					int wmcSize = wmc.getSize();
					boolean checkedForPointless = false;
					AbsentMomNodePlaceholder place = new AbsentMomNodePlaceholder(this, childDef, i);
					Parser childParser = childDef.dgetParser();
					
					FormatSpecifications fs = (childParser == null) ? null : childDef.dgetFormatSpecifications();
					Map properties = (fs == null) ? Collections.emptyMap() : fs.dgetPropertiesMap();
					
					for (; j < childMaxRepeats; j++) {
						place.setRepeatCount(j);
						
						if (childParser == null) {
							formatChildrenOfAbsentNode(place, childDef, wmc);
						} else childParser.formatAbsent(place, j, childMaxRepeats, childDef, properties, wmc);
						
						if (!checkedForPointless) {
							// If the first absent repeat writes nothing, the rest would write
							// nothing too, so the loop stops. For example, with max 10 and 0
							// present, a silent first placeholder avoids 9 more calls.
							if (wmc.getSize() == wmcSize) {
								// The first absent repeat wrote nothing so
								// the others would not either
								break;
							} else checkedForPointless = true;
						}
					}
					
					if (!filledAbsentChild)
						filledAbsentChild = true;
				}// filling absentRepeats
			}// childCount
		} finally {
			// Undo the definition substitution for variants
			if (variantOf != null)
				setDadNodeWithoutChecks(myTrueDad);
		}// finally
	}// doFormatChildren
	
	
	private boolean absentRepeatsNeedFilling(int childIdx, boolean previousChildFilled) {
		// Outside a CHOICE absent repeats are always filled. In a CHOICE only
		// the chosen child is filled or, without a choice, only the first one
		// that gets filled.
		if (_compositorType != Compositor.CHOICE)
			return true;
		
		int currentChoice = getCurrentChoice();
		// In a CHOICE with no selection, absent content is produced only for the first alternative
		// that wrote anything.
		if (currentChoice == -1)
			return !previousChildFilled;
		else return currentChoice == childIdx;
	}// absentRepeatsNeedFilling(
	
	/**
	 * Format the children of an Absent node
	 * 
	 * @param parent --
	 *        MOM node for the parent
	 * @param dn --
	 *        The DadNode of an absent node
	 * @param wmc --
	 *        The WritableMessageContent to format into
	 * @throws WriteMessageContentException
	 */
	public static void formatChildrenOfAbsentNode(EmulatesMomNode parent, DadNode dn, WritableMessageContent wmc)
						throws WriteMessageContentException {
		ComplexContentInterface cci = dn.dgetComplexContent(DadNode.RUNTIME_TREE);
		if (cci != null) {
			int ccount = cci.dgetChildCount();
			int compositor = cci.rgetCompositorType();
			boolean filledAbsentChild = false;
			for (int i = 0; i < ccount; i++) {
				
				DadNode child = cci.dgetChild(i);
				// A maximum of -1 (unbounded) fails the > 0 test, so unbounded children produce no
				// absent output here.
				int childMaxRepeats = child.getMaxOccurs().getValue();
				if (childMaxRepeats > 0) {
					if (compositor != Compositor.CHOICE || !filledAbsentChild) {
						int wmcSize = wmc.getSize();
						boolean checkedForPointless = false;
						AbsentMomNodePlaceholder place = new AbsentMomNodePlaceholder(parent, child, i);
						Parser parser = child.dgetParser();
						
						FormatSpecifications fs = (parser == null) ? null : child.dgetFormatSpecifications();
						Map properties = (fs == null) ? Collections.emptyMap() : fs.dgetPropertiesMap();
						
						for (int j = 0; j < childMaxRepeats; j++) {
							place.setRepeatCount(j);
							
							if (parser == null)
								formatChildrenOfAbsentNode(place, child, wmc);
							else parser.formatAbsent(place, j, childMaxRepeats, child, properties, wmc);
							if (!checkedForPointless) {
								if (wmc.getSize() == wmcSize)
									break;
								else checkedForPointless = true;
							}// !checkedForPointless
						}// childRpt
						
						if (!filledAbsentChild)
							filledAbsentChild = true;
					}// repetitions to examine
				}// If we have max repeats > 0
			}// for all children
		} else
		throw new IllegalStateException("Simple Definition without Parser: " + dn.getName());
	}// formatChildrenOfAbsentNode(
	
	/**
	 * Return false only if there is a single simple child which has a text
	 * value.
	 * 
	 * @param childCount
	 *        the child count
	 * @return true if there is no child text value
	 */
	private boolean hasNilTextValue(int childCount) {
		if (childCount == 1) {
			// Reads the DOM cache, so the caller must have built it; every caller passes the size
			// of getDomChildren.
			MomNode child = _domChildren.get(0);
			if (child instanceof SimpleNode) {
				String value = ((SimpleNode) child).getXmlStringValue();
				return (value == null);
			}
		}
		return true;
	}// hasNilTextValue
	
	/**
	 * Return true if this node is nillable and has no children other than
	 * attribute-like ones.
	 * 
	 * @return true is this node is nillable and has no children
	 */
	private boolean isNillableAndNoChildren() {
		if (_tse == SchemaEquivalent.ELEMENT && getDadNode().isNillable()) {
			// Only children of kinds 1, 6 and 9 may be present. With no array and a CHOICE holder,
			// the single child is still checked.
			if (_children != null || (_compositorType == Compositor.CHOICE && _childCount > 0)) {
				for (int i = 0; i < _childCount; i++) {
					MomNode child = cnsGetChildNode(i, 0);
					if (child != null) {
						switch (child._tse) {
							case SchemaEquivalent.ATTRIBUTE :
							case SchemaEquivalent.ATTRIBUTE_GROUP :
							case SchemaEquivalent.ATTRIBUTE_WILDCARD :
								break;
							default :
								return false;
						}
					}
				}
			}
			return true;
		}
		return false;
	}// isNillableAndNoChildren
	
	/**
	 * Get the current choice if this is a CHOICE, otherwise -1
	 * 
	 * @return the current choice
	 */
	public final int getCurrentChoice() {
		if (_compositorType == Compositor.CHOICE && _hasEverHadChildren) {
			if (_children != null) {
				for (int i = 0; i < _childCount; i++) {
					if (_children[i] != null) {
						MomNode child = cnsGetChildNode(i, 0);
						
						if (child != null) {
							// Kinds 1, 6, 9 and 10 are never taken as the selected alternative;
							// the first other child present is.
							switch (child._tse) {
								// These kinds of node do not count as a choice
								case SchemaEquivalent.ATTRIBUTE :
								case SchemaEquivalent.ATTRIBUTE_GROUP :
								case SchemaEquivalent.ATTRIBUTE_WILDCARD :
								case SchemaEquivalent.TEXT :
									break;
								
								default :
									return i;
							}
						}
					}
				} // for
			} else if (_choice != null) {
				MomNode child = cnsGetChildNode(_choiceDefinitionIndex, 0);
				if (child != null) {
					switch (child._tse) {
						// These kinds of node do not count as a choice
						case SchemaEquivalent.ATTRIBUTE :
						case SchemaEquivalent.ATTRIBUTE_GROUP :
						case SchemaEquivalent.ATTRIBUTE_WILDCARD :
						case SchemaEquivalent.TEXT :
							break;
						
						default :
							return _choiceDefinitionIndex;
					}
				}
			}// _choice !== null
		}
		return -1;
	}// getCurrentChoice
	
	// //////////////////////////////////////////////////////////////////
	// XML formatting
	// //////////////////////////////////////////////////////////////////
	
	@Override
	final void doFormatAsXML(XMLFormatProcess formatContext, MessageDefinitionGroup rootMDG, AttributesImpl atts)
						throws SAXException {
		if (!xmlFormattedIsSupported(_tse)) {
			throw new NonSerializableXMLException(_tse);
		}

		atts = addXsiTypeToAttributes(atts, formatContext);

		Object nsPrefixesBound = formatContext.maybePush(this, null);
		
		// Build up array of attributes
		getDomAttributes();
		SimpleNode sn;
		DadNode dn;
		String value;
		String attName;
		for (MomNode mn : _domAttributes.values()) {
			sn = (SimpleNode) mn;
			dn = sn._dadNode;
			value = sn.getXmlStringValue();			
			if (value != null) {
				if (atts==null) {
					atts = new AttributesImpl();
				}
				switch (sn._tse) {
					case SchemaEquivalent.ATTRIBUTE:
						attName = DadNodeUtils.getXMLQName(dn, formatContext, formatContext.ignorePrefix());
						atts.addAttribute(null, null, attName, "xs:string", value);
						break;
						
					case SchemaEquivalent.ATTRIBUTE_WILDCARD:
						nsPrefixesBound = formatContext.maybePush(sn, nsPrefixesBound);						
						attName = DadNodeUtils.getXMLQName(dn, formatContext, formatContext.ignorePrefix());
						
						// If the attribute already exists then replace it, merging
						// schema location lists
						int existingIndex = atts.getIndex(attName);
						// A repeated xsi:schemaLocation or xsi:noNamespaceSchemaLocation is merged
						// with a space separator. Other duplicates are replaced by the later
						// value.
						if (existingIndex != -1) {
							if ("xsi:schemaLocation".equals(attName) || "xsi:noNamespaceSchemaLocation".equals(attName)) {
								value = atts.getValue(existingIndex) + " " + value; //$NON-NLS-1$
							}
							// Remove existing attribute
							atts.removeAttribute(existingIndex);
						}
						
						atts.addAttribute(null, null, attName, "xs:string", value); //$NON-NLS-1$
						break;
											
					default:
						throw new IllegalStateException(" attribute node was not ATTRIBUTE or ATTRIBUTE_WILDCARD"); //$NON-NLS-1$
				}// String type of attribute node
			}// Does the attribute has some finite value content
		}// All attributes
		
		getDomChildren();
		int childCount = _domChildren.size();
		
		String myName = DadNodeUtils.getXMLQName(_dadNode, formatContext, formatContext.ignorePrefix());
		// Simple content (compositor 3) whose single text child has no value is written as xsi:nil
		// with no content.
		boolean hasNilTextValue = ((_compositorType == Compositor.ATTRIBUTES) && hasNilTextValue(childCount));
		
		// Add xsi:nil attribute if node is nillable and has no value.
		if (isNillableAndNoChildren() || hasNilTextValue) {
			if (atts == null)
				atts = new AttributesImpl();
			atts.addAttribute(null, null, "xsi:nil", "xs:boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		
		formatContext.startElement(myName, (atts == null ? XMLSerializer.EMPTY_ATTS : atts));
		
		if (!hasNilTextValue) {
			for (MomNode child : _domChildren) {
				child.doFormatAsXML(formatContext, rootMDG, null);
			}
		}
		
		formatContext.endElement(myName);
		
		// Finally, pop namespaces
		formatContext.pop(nsPrefixesBound);
	}// doFormatAsXML
	
	/**
	 * Method that indicates whether this node generates xsi: attributes when
	 * XML formatted: when it has an xsi:type override, when it is nillable
	 * and has no children, or when it has simple content without a text value.
	 * 
	 * @return
	 */
	@Override
	boolean hasXsiAttributes() {
		return xmlFormattedIsSupported(_tse)
						&& (hasXsiTypeOverride() || isNillableAndNoChildren() || (_compositorType == Compositor.ATTRIBUTES && hasNilTextValue(getDomChildren().size())));
	}// (_tse)
	
	@Override
	void doFormatAsJSON(JSONSerializer serializer) throws IOException {
		serializer.startObject();
		Map<DadNode, Object> children = populateDomChildrenTree(getDomAttributes(), getDomChildren());
		
		// Write child Lists
		for (Map.Entry<DadNode, Object> domChild : children.entrySet()) {
			DadNode childDadNode = domChild.getKey();
			Object momNodes = domChild.getValue();
			serializer.writeFieldName(childDadNode.getName().getLocalName());
			// A repeating definition is written as an array even with one instance; a
			// non-repeating one becomes an array only if more than one instance is present.
			if (childDadNode.getMaxOccurs().isRepeating() || LazyList.size(momNodes) > 1) {
				serializer.startArray();
				for (int i = 0; i < LazyList.size(domChild.getValue()); i++) {
					((MomNode) LazyList.get(domChild.getValue(), i)).doFormatAsJSON(serializer);
				}
				serializer.endArray();
			} else {
				((MomNode) momNodes).doFormatAsJSON(serializer);
			}
		}
		
		serializer.endObject();
	}// doFormatAsJSON
	
	private static Map<DadNode, Object> populateDomChildrenTree(Map<String, MomNode> domAttributes,
						List<MomNode> domChildren) {
		// Move all children to a map where all instances of a DadNode are grouped together
		Map<DadNode, Object> result = new LinkedHashMap<DadNode, Object>();
		
		// First, add all attributes
		for (MomNode attChild : domAttributes.values()) {
			DadNode dadNode = attChild.getDadNode();
			// LazyList keeps a single node bare and grows to a list on the second. Attributes go
			// in first, so they come before elements in the JSON output.
			result.put(dadNode, LazyList.add(result.get(dadNode), attChild));
		}
		
		// Then, add the remaining children
		for (MomNode domChild : domChildren) {
			DadNode dadNode = domChild.getDadNode();
			result.put(dadNode, LazyList.add(result.get(dadNode), domChild));
		}
		return result;
	}// populateDomChildrenTree
	
	/**
	 * XML dump of this node, its children and optionally its exceptions,
	 * offsets and line numbers.
	 * 
	 * @param rootMDG
	 * @param dumpExceptions
	 * @param context
	 * @param showOffsets
	 * @param showLineNumbers
	 * @throws org.xml.sax.SAXException
	 */
	@Override
	final void doDumpAsXML(MessageDefinitionGroup rootMDG, boolean dumpExceptions, XMLFormatProcess context,
						boolean showOffsets, boolean showLineNumbers, AttributesImpl complexAtts)
						throws SAXException {
		if (complexAtts == null) {
			complexAtts = new AttributesImpl();
		}
		MomNodeUtils.addPseudoAttributesForDump(this, complexAtts, context);
		
		String name;
		if (_tse == SchemaEquivalent.WILDCARD) {
			UndefinedDadNode udn = (UndefinedDadNode) _dadNode;
			
			complexAtts.addAttribute(null, null, "name", "xs:string", getName());
			complexAtts.addAttribute(null, null, "namespaceURI", "xs:string", getNamespaceURI());
			
			name = udn.getDelegate().getName().toString();
		} else {
			name = getName();
		}
		
		context.startElement(name, complexAtts);
		
		// For speed, iterate thru the children collections
		int limit;
		for (int i = 0; i < _childCount; i++) {
			limit = cnsGetRepeatCount(i);
			
			for (int j = 0; j < limit; j++)
				cnsGetChildNode(i, j).doDumpAsXML(rootMDG, dumpExceptions, context, showOffsets, showLineNumbers,
									null);
		}
		
		if (dumpExceptions)
			serializeExceptions(context);
		
		serializeOffsetsAndLineNumbers(context, showOffsets, showLineNumbers);
		
		context.endElement(name);
	}// doDumpAsXML
	
	// ///////////////////////////////
	// DOM functions
	// ///////////////////////////////
	
	/**
	 * Returns the element children of the node in document order, with the
	 * content of nested groups flattened into it.
	 * 
	 * @return list of element children of this node.
	 */
	public List<MomNode> getDomChildren() {
		synchronized (_root) {
			if (!xmlFormattedIsSupported(_tse))
				throw new IllegalArgumentException(
									"Schema Equivalent for this complex node does not support XML");
			if (_domChildren == null)
				buildDomChildren();
			return _domChildren;
		}// synchronized
	}// getDomChildren
		
	/**
	 * Get map of all MomNode attributes contained by this <code>ComplexNode</code>
	 * @return map of all MomNode attributes
	 */
	public Map<String, MomNode> getDomAttributes() {
		synchronized (_root) {
			if (!xmlFormattedIsSupported(_tse)) {
				throw new IllegalArgumentException(
						"Schema Equivalent for this complex node does not support XML");
			}
			if (_domAttributes == null) {
				buildDomChildren();
			}
			return _domAttributes;
		}// synchronized
	}// getDomAttributes

	private void buildDomChildren() {
		_domChildren = new ArrayList<MomNode>();
		// Linked map preserves insertion order so we have deterministic behaviour
		_domAttributes = new LinkedHashMap<String, MomNode>();
		buildDomChildren(_domChildren, _domAttributes);
	}// buildDomChildren

	private void buildDomChildren(List<MomNode> children, LinkedHashMap<String, MomNode> attributes) {
		// The DOM view needs the whole subtree parsed, so this forces full recursive expansion.
		if (!_isFullyExpanded)
			doExpand(true, true);

		DadNode child;
		ComplexNode cn;
		int limit;
		int childTse;
		
		for (int i = 0; i < _childCount; i++) {
			child = _complexDef.dgetChild(i);
			childTse = child.getSchemaEquivalentAsInt();
			limit = cnsGetRepeatCount(i);
			switch (childTse) {
				case SchemaEquivalent.ELEMENT :
				case SchemaEquivalent.SIMPLE_CONTENT :
				case SchemaEquivalent.WILDCARD :
				case SchemaEquivalent.TEXT :
					for (int j = 0; j < limit; j++) {
						children.add(cnsGetChildNode(i, j));
					}
					break;
				case SchemaEquivalent.ATTRIBUTE :
					// An attribute keeps only its first repeat, keyed by its definition name.
					// Wildcard attributes are keyed by each node's own name, so a later duplicate
					// overwrites an earlier one.
					if (limit > 0) {
						attributes.put(child.getName().toString(), cnsGetChildNode(i, 0));
					}
					break;
				case SchemaEquivalent.ATTRIBUTE_WILDCARD :
					for (int j = 0; j < limit; j++) {
						SimpleNode sn = (SimpleNode) cnsGetChildNode(i, j);
						attributes.put(sn.getName(), sn);
					}
					break;
				default :
					for (int j = 0; j < limit; j++) {
						// Group kinds are not elements; their children are flattened into this
						// node's lists in document order.
						cn = (ComplexNode) cnsGetChildNode(i, j);
						cn.buildDomChildren(children, attributes);
					}
					break;
			}// iterate schema equivalent types
		}// iterate through all children	
	}// buildDomChildren

	/**
	 * Enumerate the direct children of this node.
	 * 
	 * @return Enumeration of the children of this node
	 */
	public Enumeration childEnumeration() {
		if (!_isParcelExpanded) {
			doExpand(false, false);
		}
		return new ChildEnumeration();
	}// childEnumeration
	
	/** Enumerate the members of this subtree */
	public Enumeration preorderEnumeration() {
		return new PreorderEnumeration();
	}// preorderEnumeration
	
	/** Enumerate the members of this subtree */
	public Enumeration postorderEnumeration() {
		return new PostorderEnumeration(this);
	}// postorderEnumeration
	
	/**
	 * Enumerate the members of this subtree level by level.
	 * 
	 * @return an Enumeration
	 */
	public Enumeration breadthFirstEnumeration() {
		return new BreadthFirstEnumeration();
	}// breadthFirstEnumeration
	
	/**
	 * Check that the schema equivalent is one of those which can be formatted
	 * as XML.
	 * 
	 * @return
	 */
	public static boolean xmlFormattedIsSupported(int schemaEquivalent) {
		// Only kinds 0, 8 and 11 can be written as XML or give a DOM view.
		return (schemaEquivalent == SchemaEquivalent.ELEMENT) || (schemaEquivalent == SchemaEquivalent.TYPE)
				|| (schemaEquivalent == SchemaEquivalent.WILDCARD);
	}// xmlFormattedIsSupported
	
	/****************************************************************
	 * Enumeration returning only this node itself.
	 * 
	 */
	private class RootEnumeration
						implements
							Enumeration {
		boolean	_doneIt	= false;

		public boolean hasMoreElements(){
			return !_doneIt;
		}

		public Object nextElement(){
			if (_doneIt)
				throw new NoSuchElementException();
			else {
				_doneIt = true;
				return ComplexNode.this;
			}
		}// nextElement
	}// RootEnumeration

	/***
	 * Enumeration of the direct children of this node, in definition order
	 * and then repeat order.
	 */
	private class ChildEnumeration
						implements
							Enumeration {
		int	_childIndex		= 0;
		int	_repeatCount	= 0;

		ChildEnumeration(){
			// Skips leading definitions with no repeats so that hasMoreElements can look only at
			// the current position.
			while (_childIndex < _childCount && 0 >= cnsGetRepeatCount(_childIndex))
				_childIndex++;
		}// ChildEnumeration

		public boolean hasMoreElements(){
			return (_childIndex < _childCount && _repeatCount < cnsGetRepeatCount(_childIndex));
		}// hasMoreElements

		public Object nextElement(){
			if (_childIndex < _childCount && _repeatCount < cnsGetRepeatCount(_childIndex)) {
				Object retval = cnsGetChildNode(_childIndex, _repeatCount);
				_repeatCount++;
				while (_childIndex < _childCount && _repeatCount >= cnsGetRepeatCount(_childIndex)) {
					_childIndex++;
					_repeatCount = 0;
				}// skip to the next child which has repeats
				return retval;
			}// valid object
			else throw new NoSuchElementException();
		}// nextElement
	}// ChildEnumeration

	/***************************************************************
	 * Preorder enumeration of this subtree: each node is returned before its
	 * children.
	 */

	final class PreorderEnumeration
						implements
							Enumeration {
		Stack	_stack	= new Stack();

		PreorderEnumeration(){
			_stack.push(new RootEnumeration());
		}// PreorderEnumeration

		public boolean hasMoreElements(){
			// The stack holds child enumerations. An exhausted one is popped right away, so only
			// the top needs checking.
			return (!_stack.empty() && ((Enumeration) _stack.peek()).hasMoreElements());
		}

		public Object nextElement(){
			Enumeration enumer = (Enumeration) _stack.peek();
			MomNode node = (MomNode) enumer.nextElement();

			if (!enumer.hasMoreElements())
				_stack.pop();

			if (node instanceof ComplexNode) {
				Enumeration children = ((ComplexNode) node).childEnumeration();

				if (children.hasMoreElements())
					_stack.push(children);
			}
			return node;
		}
	}// PreorderEnumeration

	/*****************************************************************************
	 * A Postorder enumeration returns its children's nodes first and returns
	 * the parent after its final child has been returned.
	 */

	private static class PostorderEnumeration implements Enumeration{
		ComplexNode	_root;
		Enumeration	_children;
		Enumeration	_subtree;

		PostorderEnumeration(ComplexNode xRoot){
			_root = xRoot;
			_children = _root.childEnumeration();
			_subtree = null;
		}

		public boolean hasMoreElements(){
			// The root is returned last and then cleared, which ends the enumeration.
			return (_root != null);
		}

		public Object nextElement(){
			Object retval;

			// A nested subtree is drained before moving to the next sibling.
			if (_subtree != null && _subtree.hasMoreElements())
				retval = _subtree.nextElement();

			else if (_children.hasMoreElements()) {
				MomNode node = (MomNode) _children.nextElement();

				if (node instanceof ComplexNode) {
					_subtree = new PostorderEnumeration((ComplexNode) node);
					retval = _subtree.nextElement();
				} else {
					_subtree = null;
					retval = node;
				}// not ComplexNode
			}
			else { // root as last element of root-tree
				retval = _root;
				_root = null;
			}

			return retval;
		}// nextElement
	}// PostorderEnumeration

	/*************************************************************************
	 * Breadth-first enumeration of this subtree, using a queue of child
	 * enumerations.
	 */

	private class BreadthFirstEnumeration
						implements
							Enumeration {
		Queue	_queue	= new Queue();

		BreadthFirstEnumeration(){
			_queue.enqueue(new RootEnumeration());
		}// BreadthFirstEnumeration

		public boolean hasMoreElements(){
			return (!_queue.isEmpty() && ((Enumeration) _queue.firstObject()).hasMoreElements());
		}// hasMoreElements

		public Object nextElement(){
			Enumeration enumer = (Enumeration) _queue.firstObject();
			MomNode node = (MomNode) enumer.nextElement();

			if (!enumer.hasMoreElements())
				_queue.dequeue();

			if (node instanceof ComplexNode) {
				Enumeration children = ((ComplexNode) node).childEnumeration();
				if (children.hasMoreElements())
					_queue.enqueue(children);
			}
			return node;
		}// nextElement
	}// BreadthFirstEnumeration

	/***
	 * Looks for any UnrecognizedContentException anywhere in the branch created
	 * during a parse, not just on the current child.
	 */
	private static class UnrecognizedContentDuringParseRecursion extends MomRecursion{
		boolean	_hasUnrecognizedContent;

		UnrecognizedContentDuringParseRecursion(){
			super(false);
		}

		public boolean preCallback(ComplexNode origin, ComplexNode branch){
			checkForUnrecognized(branch);

			// Stop descending once one has been found
			return !_hasUnrecognizedContent;
		}// preCallback()

		public void leafCallback(ComplexNode origin, SimpleNode leaf){
			checkForUnrecognized(leaf);
		}

		private void checkForUnrecognized(MomNode mn){
			if (mn._exceptionList != null) {
				int totalCount = mn._exceptionList.size();
				for (int i = 0; i < totalCount; i++) {
					MomNodeException mne = mn._exceptionList.get(i);
					if (mne instanceof UnrecognizedContentException) {
						_hasUnrecognizedContent = true;
						return;
					}
				}
			} else return;
		}// checkForUnrecognized
	}// UnrecognizedContentDuringParseRecursion

	/** *******************************************************************
	 * Child set storage: each child set is either a single MomNode or an
	 * ArrayList of them.
	 * <p/>
	 * <b>Note :</b> Be wary when using these to be sure to enclose the uses in
	 * synchronize( _root )
	 ***********************************************************************
	 */

	/** Returns the number of nodes actually contained for this definition */
	final int cnsGetRepeatCount( int definitionIndex ) {
		Object childSet = csGetChildSet( definitionIndex ) ;
		if( childSet == null )
			return 0 ;
		else {
			if( childSet instanceof MomNode )
				return 1;
			else return( ( ArrayList ) childSet).size()  ;
		}
	}// cnsGetRepeatCount

	/** Get the repeat index of this childNode or -1 if not found */
	final int cnsRepeatNumberOf(int definitionIndex, MomNode childNode){
		Object childSet = csGetChildSet(definitionIndex);
		if (childSet instanceof MomNode) {
			MomNode m = (MomNode) childSet;
			return m == childNode ? 0 : -1;
		} else if (childSet instanceof ArrayList) {
			ArrayList l = (ArrayList) childSet;
			return l.indexOf(childNode);
		} else return -1;
	}// cnsRepeatNumberOf

	final void cnsAddChildNode(int definitionIndex, int repeatIndex, MomNode childNode){
		// A repeatIndex of -1 appends
		int repeatCount = -1;
		if (repeatIndex != -1) {
			repeatCount = cnsGetRepeatCount(definitionIndex);
			// repeatIndex may equal the current count, which appends; for example, with 3 repeats,
			// indexes 0 to 3 are accepted.
			if (repeatIndex < -1 || repeatIndex > repeatCount)
				throw new IllegalRepetitionException(repeatIndex, 0, repeatCount);
		}
		
		// If no child at target yet then just set directly
		Object childSet = csGetChildSet(definitionIndex);
		ArrayList list;
		// Going from one node to two turns the bare MomNode into a list. It is sized to the
		// maximum repeats when bounded; -1 means unbounded.
		if (childSet instanceof MomNode) {
			int maxSize = cnsGetMaxRepeats(_complexDef.dgetChild(definitionIndex));
			if (maxSize == Occurrence.UNBOUNDED_VALUE)
				list = new ArrayList();
			else list = new ArrayList(maxSize);
			
			// Move over the existing node and add the new one in the
			// requested place
			list.add(childSet);
			// repeatCount stays -1 on the append path, so repeatIndex == repeatCount is true
			// exactly when appending. Otherwise the node is inserted at the index, shifting later
			// repeats up.
			if (repeatIndex == repeatCount)
				list.add(childNode);
			else list.add(repeatIndex, childNode);
			
			csSetChildSet(definitionIndex, list);
		} else if (childSet instanceof ArrayList) {
			list = (ArrayList) childSet;
			if (repeatIndex == repeatCount)
				list.add(childNode);
			else list.add(repeatIndex, childNode);
		} else csSetChildSet(definitionIndex, childNode);
		
		childNode.attachNode(this, definitionIndex);
		
		ParseContext pc = getParseContext();
		// While a parse is under way, cache invalidation and update notifications are skipped. The
		// parse origin is taken as responsible for the whole tree.
		if (pc == null || pc._parseOrigin == null) {
			resetParentCaches(definitionIndex);
			MomNodeUpdateService updateService = getUpdateService();
			if (updateService !=null) {
				updateService.nodeAdded(this,childNode);
			}
		}//update me if I am not currently parsing
	}// cnsAddChildNode

	final void cnsAppendChildNode(int definitionIndex, MomNode childNode){
		cnsAddChildNode(definitionIndex, -1, childNode);
	}// cnsAppendChildNode

	final MomNode cnsRemoveChildNode(int definitionIndex, int repeatIndex){
		validateRepeatCountArgument(repeatIndex, cnsGetRepeatCount(definitionIndex));
		Object childSet = csGetChildSet(definitionIndex);

		MomNode removed;
		if (childSet instanceof MomNode) {
			removed = (MomNode) childSet;
			csSetChildSet(definitionIndex, null);
		} else if (childSet instanceof ArrayList) {
			ArrayList list = (ArrayList) childSet;
			removed = (MomNode) list.remove(repeatIndex);

			// A list shrunk to one element collapses back to a bare MomNode, so a child set is
			// never a one-element list. cnsGetRepeatCount and cnsGetChildNode rely on this.
			if (list.size() == 1) {
				csSetChildSet(definitionIndex, list.remove(0));
			}
		} else removed = null;

		if (removed == null) {
			return null;
		}

		removed.attachNode(null, -1);
		resetParentCaches(definitionIndex);
		return removed;
	}// cnsRemoveChildNode

	final MomNode cnsGetChildNode(int definitionIndex, int repeatIndex){
		MomNode node = null;

		Object childSet = csGetChildSet(definitionIndex);
		if (childSet == null) {
			node = null;

		} else if (childSet instanceof MomNode && repeatIndex == 0) {
			node = (MomNode) childSet;
		} else if (childSet instanceof ArrayList) {
			ArrayList list = (ArrayList) childSet;
			if (repeatIndex < 0) {
				return null;
			} else {
				if (repeatIndex < list.size())
					node = (MomNode) list.get(repeatIndex);
			}
		}
		return node;
	}// cnsGetChildNode

	final MomNode cnsGetLastChildNode(int definitionIndex){
		MomNode node = null;
		Object childSet = csGetChildSet(definitionIndex);

		if (childSet instanceof MomNode) {
			node = (MomNode) childSet;
		} else if (childSet instanceof ArrayList) {
			ArrayList list = (ArrayList) childSet;
			int size = list.size();
			if (size > 0)
				node = (MomNode) list.get(size - 1);
		}
		return node;
	}// cnsGetLastChildNode

	final MomNode cnsReplaceChildNode(int definitionIndex, int repeatIndex, MomNode childNode){
		MomNode existing;
		Object cs = csGetChildSet(definitionIndex);

		// Replacing needs an existing repeat. An empty child set is rejected with the -1,-1 range,
		// meaning nothing is there.
		if (cs == null) {
			throw new IllegalRepetitionException(repeatIndex, -1, -1);
		}

		validateRepeatCountArgument(repeatIndex, cnsGetRepeatCount(definitionIndex));

		// The new node is attached before the swap, and the old node is detached only after it has
		// left the child set.
		childNode.attachNode(this, definitionIndex);

		Object childSet = csGetChildSet(definitionIndex);
		if (childSet instanceof MomNode) {
			existing = (MomNode) childSet;
			csSetChildSet(definitionIndex, childNode);
		} else if (childSet instanceof ArrayList) {
			ArrayList list = (ArrayList) childSet;
			existing = (MomNode) list.set(repeatIndex, childNode);
		} else return null;

		// Detach the replaced node
		existing.attachNode(null, -1);
		resetParentCaches(definitionIndex);
		return existing;
	}// cnsReplaceChildNode

	/**
	 * This drops the child set without detaching the children, adjusting ID mappings, invalidating
	 * caches or notifying anyone. Callers needing those effects must remove children one at a
	 * time.
	 */
	final void cnsRemoveAllRepetitions(int definitionIndex){
		csSetChildSet(definitionIndex, null);
	}// cnsRemoveAllRepetitions

	private void cnsSetMaxRepeats( DadNode dn, int value ) {
		if( _maxRepeats == null ) {
			_maxRepeats = new java.util.HashMap();
		}
		_maxRepeats.put( dn, value ) ; 		
	}// cnsSetMaxRepeats
	
	private int cnsGetMaxRepeats( DadNode dn ) {
		if( _maxRepeats != null ) {
			Integer max = ( Integer )_maxRepeats.get( dn ) ;
			if( max != null )
				return max.intValue() ; 
		}
		return dn.getMaxOccurs().getValue();
	}// cnsGetMaxRepeats
	
	private void cnsSetMinRepeats(DadNode dn, int value){
		if (_minRepeats == null) {
			_minRepeats = new java.util.HashMap();
		}
		_minRepeats.put(dn, value);
	}// cnsSetMinRepeats

	private int cnsGetMinRepeats(DadNode dn){
		// An emptiable definition always has a minimum of 0, whatever override was stored with
		// setMinRepeats.
		if (dn.isEmptiable()) {
			return 0;
		} else {
			if (_minRepeats != null) {
				Integer min = (Integer) _minRepeats.get(dn);
				if (min != null) {
					return min.intValue();
				}
			}
			return dn.getMinOccurs().getValue();
		}
	}// cnsGetMinRepeats

	/**
	 * Return true if the child has reached the maximum number of repeats.
	 * 
	 * @param definitionIndex
	 * @return true if the maximum number of repeats has been reached
	 */
	boolean cnsIsFull(int definitionIndex){
		int maxRepeats = cnsGetMaxRepeats(_complexDef.dgetChild(definitionIndex));
		return (cnsReachedLimit(definitionIndex, maxRepeats));
	}// cnsIsFull

	private boolean cnsReachedLimit(int definitionIndex, int limit){
		// A limit of -1 means unbounded and is never reached.
		return (limit != Occurrence.UNBOUNDED_VALUE && cnsGetRepeatCount(definitionIndex) >= limit);
	}// cnsReachedLimit()
	
	// True if there are more repeats than the maximum allowed
	private boolean cnsHasOverflowed(int definitionIndex){
		int maxRepeats = cnsGetMaxRepeats(_complexDef.dgetChild(definitionIndex));
		// Overflow means strictly more than the maximum, whereas full means at or above it. With
		// max 2: 2 repeats is full but not overflowed, and 3 is both.
		return (maxRepeats != Occurrence.UNBOUNDED_VALUE && cnsGetRepeatCount(definitionIndex) > maxRepeats);
	}// cnsHasOverflowed

	// Invalidate the parcel formats up the tree and the DOM caches affected by
	// a change to the child at definitionIndex (not while parsing)
	private void resetParentCaches(int definitionIndex){
		ParseContext pc = getParseContext();
		if (pc != null && pc._parseOrigin != null)
			return;

		ComplexNode cn = this;
		// Invalidation walks up only while the parcel format is still current. An ancestor already
		// marked stale is assumed to have stale ancestors too, so the walk stops there.
		while (cn != null && cn._parcelFormatIsCurrent) {
			cn._parcelFormatIsCurrent = false;
			cn = cn._parent;
		}

		// Purge the DOM caches that need to be recalculated
		cn = this;
		int childTse = _complexDef.dgetChild(definitionIndex).getSchemaEquivalentAsInt();
		boolean clearAttributes;
		boolean clearChildren;
		// Attribute-like children (1, 6, 9) invalidate only the attribute cache and 11 invalidates
		// both. Everything else invalidates the child list.
		switch (childTse) {
			case SchemaEquivalent.ATTRIBUTE :
			case SchemaEquivalent.ATTRIBUTE_GROUP :
			case SchemaEquivalent.ATTRIBUTE_WILDCARD :
				clearAttributes = true;
				clearChildren = false;
				break;
			case SchemaEquivalent.TYPE :
				clearAttributes = true;
				clearChildren = true;
				break;
			default :
				clearAttributes = false;
				clearChildren = true;
				break;
		}
		
		// find the nearest node which holds the DOM caches
		while (cn._parent != null && cn._tse != SchemaEquivalent.ELEMENT && cn._tse != SchemaEquivalent.WILDCARD)
			cn = cn._parent;
		
		if (clearChildren)
			cn._domChildren = null;

		if (clearAttributes)
			cn._domAttributes = null;
	}// resetParentCaches(
	
	// Propagate the flags of a newly attached child up the tree
	void setParentFlags(MomNode childNode){
		_hasEverHadChildren = true;

		if (childNode._hasEverHadExceptions) {
			// Each upward walk stops at the first ancestor already flagged; such an ancestor's own
			// ancestors were flagged when it was.
			for (MomNode mn = this; mn != null && !mn._hasEverHadExceptions; mn = mn._parent)
				mn._hasEverHadExceptions = true;
		}

		// => IDs and IDREFs
		if (childNode._containsID) {
			for (ComplexNode cn = this; cn != null && !cn._containsID; cn = cn._parent)
				cn._containsID = true;
		}

		if (childNode._containsIDREF) {
			for (ComplexNode cn = this; cn != null && !cn._containsIDREF; cn = cn._parent)
				cn._containsIDREF = true;
		}
		// hasEverContainedOverrides is never reset on removal, so these flags record history, not
		// current content.
		if (!_hasEverContainedOverrides
						&& (childNode.hasEverContainedOverrides() || childNode._dadNode instanceof OverriddenDadNode)) {
			for (ComplexNode cn = this; cn != null && !cn._hasEverContainedOverrides; cn = cn._parent)
				cn._hasEverContainedOverrides = true;
		}
	}// setParentFlags

	private void validateRepeatCountArgument(int repeatIndex, int currentRepeatCount){
		// The accepted range is 0 to count-1. An empty set reports the -1,-1 range, meaning no
		// valid index exists.
		if (repeatIndex < 0 || repeatIndex >= currentRepeatCount) {
			if (currentRepeatCount == 0)
				throw new IllegalRepetitionException(repeatIndex, -1, -1);
			else
			throw new IllegalRepetitionException(repeatIndex, 0, currentRepeatCount - 1);
		}// outside bounds
	}// validateRepeatCountArgument

	// Exceptions which are fired directly off the complex node
	// ///////////////////////////////////////////////////////

	/***
	 * Exception for fewer occurrences of a child than the minimum
	 */
	private StructureException tooFewChildrenException(int childIndex){
		DadNode child = _complexDef.dgetChild(childIndex);

		return new StructureException(StructureExceptionType.TOO_FEW_CHILDREN,
				""+ cnsGetMinRepeats(child) + " occurrence(s) of " + taggedChildName(childIndex)
						+ " are required: " + cnsGetRepeatCount(childIndex) + " found");
	}// tooFewChildrenException

	/**
	 * Make an exception because we don't have any of the CHOICE elements
	 * present when we are so required
	 */
	private StructureException madeNoChoiceException(){
		return new StructureException(StructureExceptionType.NO_CHOICE_SELECTED, "One element of a choice must be supplied for "
				+ getName());
	}// madeNoChoiceException
	
	private StructureException madeTwoChoicesException(int childIndex1, int childIndex2){
		return new StructureException(StructureExceptionType.SELECTED_TWO_CHOICES, "CHOICE '" + getName()
				+ "' cannnot contain two entries: " + taggedChildName(childIndex1) + " and "
				+ taggedChildName(childIndex2));
	}// madeTwoChoicesException

	/**
	 * Get the child set for a definition, from _children or from the single
	 * _choice holder.
	 */
	private Object csGetChildSet(int definitionIndex) {
		if( _children != null )
			return ( _children[ definitionIndex ] ) ;
		else {
			// With _children null, only one definition index can hold a child set at a time; a
			// lookup for any other index reports no children.
			if( _choice != null && _choiceDefinitionIndex == definitionIndex )
				return _choice ;
			else return null ;
		}	
	}// csGetChildSet()

	private void csSetChildSet( int definitionIndex, Object childSet ) {
		if( _children != null )
			_children[ definitionIndex ] = childSet ;
		else { // _children is null for a CHOICE compositor 
			// Setting a null child set while _choice is null stores null under the new index, so
			// this also covers clearing an unused CHOICE.
			if( _choice == null ) {
				_choiceDefinitionIndex = definitionIndex ;
				_choice = childSet ;
			} else {
				// A second child set switches to the full array
				_children = new Object[ _childCount ] ;
				_children[ _choiceDefinitionIndex ] = _choice ;
				_children[ definitionIndex ] = childSet ;
				_choice = null ;				
			}//_choice not in use already
		}
	}// csSetChildSet

} // end of class
