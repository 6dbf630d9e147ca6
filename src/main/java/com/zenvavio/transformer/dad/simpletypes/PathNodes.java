/*
 * Resolves a parsed path string against a tree of DadNodes, producing the runtime nodes it
 * addresses with their child indexes and position specifiers, and can rebuild the matching
 * sequence in the mapping view tree. resolveRuntimeNodes starts from a context node and looks up
 * each parsed name in three ways: as a direct runtime child, as an abbreviation reached through
 * DOM children with invisible ancestors, or through a concrete model. As it goes it inserts
 * implied or invisible nodes, then trims its arrays and calls resolvePositionSpecifiers. _pssXref
 * links each parsed name to its slot in _node, and buildMappingNodes rebuilds that link for the
 * mapping view nodes it derives from another instance's runtime result.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.dad.BaseContent;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComplexTypeXsdExtension;
import com.zenvavio.transformer.dad.ConcreteModel;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.DomChildOrAttribute;
import com.zenvavio.transformer.dad.OverriddenDadNode;
import com.zenvavio.transformer.dad.PathSpecificationResolver;
import com.zenvavio.transformer.dad.ViewOnlyDadNode;
import com.zenvavio.transformer.mom.RuntimeVariableResolver;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.OffsetCharSequence;
import com.zenvavio.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PathNodes {
	
	/**
	 * Node the path starts from; it may be replaced by a view-only node's runtime equivalent, an
	 * element-test result or a runtime parent override.
	 */
	DadNode _context;
	/**
	 * Resolved nodes after the context: climbed parents for leading .. steps, one per resolved
	 * name, plus interposed extension nodes and invisible ancestors, so its length can differ from
	 * the parsed name count.
	 */
	DadNode[] _node;
	/**
	 * Set when the context or any step went through an element test or a concrete model.
	 */
	boolean _involvesElementTests;
	/**
	 * Parallel to _node; index of each node within its parent's content, or 1 for an interposed
	 * extension node.
	 */
	int[] _childIndex;
	/**
	 * Raw position specifier text per _node entry; for variables it is replaced by the variable's
	 * local name.
	 */
	String[] _positionSpecifier;
	/**
	 * Integer code per _node entry: a literal position, a RuntimeVariableResolver constant, 0 when
	 * no specifier is needed, or -9 when a repeating node lacks one.
	 */
	int[] _positionSpecifierInt;
	/**
	 * Allocated only when a predicate-style specifier appears; sized to _node.
	 */
	PathPredicateExpression[] _positionPredicate;
	RuntimeVariableResolver.PositionSpecifierSemantics _positionSpecifierSemantics;
	/**
	 * Index in _node of the last specifier whose semantics are not EXACT, or -1.
	 */
	int _lastNonExactPositionSpecifier;
	/**
	 * First error met, with its character offset; most paths write it through setErrorMessage so
	 * later errors do not replace it.
	 */
	String _errorMessage;
	boolean _elementTestError;
	
	/**
	 * For each parsed name index, the _node slot it resolved to, or -1 for names that produced no
	 * slot, such as virtual steps.
	 */
	int[] _pssXref;
 
	
	/**
	 * Returns 0 while _node is unallocated, for example after an early error return.
	 */
	int getNodeCount() {
		return _node==null ? 0 : _node.length;
	}
	
	/**
	 * The node the path finally points at: the last resolved node, or the context for an empty
	 * path.
	 */
	DadNode getAddressee() {
		return getNodeCount()==0 ? _context : _node[_node.length-1];
	}
	
	public DadNode[] getNodes() {
		return _node;
	}
	
	public DadNode getContext() {
		return _context;
	}
	
	/**
	 * sNode[k] is the node whose children are searched for parsed name k; it is sized one larger
	 * because each resolved child is stored at sNode[k+1]. ptr is the next free _node slot and can
	 * run ahead of the name index when nodes are interposed.
	 */
	void resolveRuntimeNodes(PathParsedStringStructure pss, DadNode givenContext, PathSpecificationResolver contextProvider, boolean isDadOnly, Path enclosingPath) {
		DadNode[] sNode = new DadNode[pss._sNodeCount+1];
		_pssXref = new int[pss._sNodeCount];
		Arrays.fill(_pssXref,-1);
	
		// A view-only context is swapped for its runtime equivalent; an error is raised only when
		// there is no equivalent and it is also absent from the mapping tree.
		if(givenContext instanceof ViewOnlyDadNode) {
			ViewOnlyDadNode vodn = (ViewOnlyDadNode)givenContext;
			DadNode equivalentRuntimeNode = vodn.getEquivalentRuntimeNode();
			if(!vodn.equivalentRuntimeNodeExistsInMappingTree() && equivalentRuntimeNode== null) {
				_errorMessage = "Path context cannot be a virtual node";
			} else {
				_context = equivalentRuntimeNode;
			}
		} else if(pss._sContextElementTest!= null) {
			_involvesElementTests = true;
			_context = pss._sContextElementTest.resolveDadNode(givenContext);
			if(_context==null) {
				_errorMessage = "Context element test error: " + pss._sContextElementTest.getErrorMessage();
				_elementTestError = true;
			}
		} else {
			_context = givenContext;
		}
		// Leaves _node null, so getNodeCount reports 0 for a failed context.
		if(_errorMessage!=null) {
			return;
		}

		int nodeCount = pss._sNodeCount;
		_node = new DadNode[nodeCount];
		_childIndex = new int[nodeCount];
		int ptr, sPtr;
		DadNode dn = _context;
		if(dn==null) {
			throw new IllegalStateException("Unable to resolved runtime nodes as the dad node is null");
		}
		// Without an enclosing path, leading .. steps are climbed here. For "../../a", _node[0] is
		// the parent, _node[1] the grandparent, and lookup of "a" starts at name index 2 with ptr
		// 2. With an enclosing path, the context itself is placed at sNode[leadingDotDots] and
		// _node fills from slot 0.
		if(enclosingPath==null) {
			sNode[0] = _context;
			for(int i=0; i<pss._leadingDotDots; i++) {
				dn = dn.getParentDadNode();
				if(dn==null) {
					setErrorMessage("More .. than there are parent levels", pss._sNodeName[i].getAdjustedOffset(0));
					return;
				}
				sNode[i+1]=dn;
				_node[i] = dn;
				_pssXref[i] = i;
			}
			ptr = sPtr = pss._leadingDotDots;
		} else {
			ptr = 0;
			sPtr = pss._leadingDotDots;
			sNode[sPtr] = _context;
		}
		
		// lastDomNode is the nearest element (or a starting element or type) used as the base for
		// abbreviated lookups; index -1 stands for the context.
		DadNode lastDomNode = null;
		int lastDomNodeIdx = -1;
		int tse = dn.getSchemaEquivalentAsInt();
		if(tse==SchemaEquivalent.ELEMENT || tse==SchemaEquivalent.TYPE) {
			lastDomNode = dn;
			lastDomNodeIdx = ptr-1;
		}
		while(sPtr < pss._sNodeCount) {
			OffsetCharSequence nextNodeName = pss._sNodeName[sPtr];
			String nextNameString = nextNodeName.toString();
			_involvesElementTests |= usesConcreteModel(sNode[sPtr]);
			ComplexContentInterface runtimeCci = sNode[sPtr].dgetComplexContent(DadNode.RUNTIME_TREE);
			ComplexContentInterface guiCci = sNode[sPtr].dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
			// A node with neither runtime complex content nor a concrete model has no children, so
			// a name after it cannot resolve.
			if(runtimeCci==null && !(guiCci instanceof ConcreteModel)) {
				int offset = nextNodeName.getAdjustedOffset(0);
				if(sPtr==0) {
					String nodeName = sNode[sPtr].getName().toString();
					if(StringUtils.isWhitespace(nodeName)) {
						nodeName = "";
					} else {
						nodeName = " '"+sNode[sPtr].getName()+"'";
					}
					setErrorMessage(
							"Context" + nodeName + " "
							+ "does not have complex content"
							+" and can only be used with path .",
							offset
					);
				} else {
					// Moves the reported offset back one character for steps past the first.
					if(offset>0 && sPtr>1) {
						offset--;
					}
					setErrorMessage(
							"'"+sNode[sPtr].getName()+"' "
							+ "does not have complex content"
							+" and can only appear as the last element in a path",
							offset
					);
				}
				return;
			}
			boolean resolved = false;
			boolean checkRuntimeStructures = runtimeCci!=null;
			boolean interpolateBeforeCheckingDomChildren = false;
			DadNode implied = null;
			// runtimeCci and guiCci were taken from this view-only node before any replacement
			// below. If the override's runtime node is already in the mapping tree, it is
			// interposed only when the next name is not its own name and no direct child matches;
			// otherwise it is interposed at once.
			if(sNode[sPtr] instanceof ViewOnlyDadNode) {
				ViewOnlyDadNode vodn = (ViewOnlyDadNode)sNode[sPtr];
				if(vodn.representsRuntimeOverride()) {
					implied = vodn.getEquivalentRuntimeNode();
					if(implied!=null) {
						if(vodn.equivalentRuntimeNodeExistsInMappingTree()) {
							interpolateBeforeCheckingDomChildren = 
								!implied.getName().strequals(nextNameString);
						} else {
							interposeDadNode(implied,ptr);
							ptr += 1;
							sNode[sPtr] = implied;
						}
					}
				} else if(!vodn.representsBase()) {
					checkRuntimeStructures = false;
				}
				
			}
			
			DadNode child = null;
			int childIndex = -1;
			if(checkRuntimeStructures) {
				child = runtimeCci.dgetChildOfName(nextNameString);
				if(child!=null) {
					childIndex = runtimeCci.dgetIndexOfChild(child);
					resolved = true;
				} else {
					if(lastDomNode!=null) {
						// Interposed tentatively so findFromAbbreviation sees it at ptr-1, and
						// removed again if no candidate matches.
						if(interpolateBeforeCheckingDomChildren) {
							interposeDadNode(implied,ptr);
							ptr += 1;
						}
						DomChildOrAttribute dc = findFromAbbreviation(lastDomNode,nextNodeName,lastDomNodeIdx,ptr);
						if(dc!=null) {
							child = dc.dadNode;
							childIndex = dc.childIndex;
							resolved = true;
							// Missing invisible ancestors are inserted at ptr before the child is
							// stored, and ptr advances past them.
							ptr += interposeInvisibleAncestors(dc,ptr);
						} else if(interpolateBeforeCheckingDomChildren) {
							unInterposeDadNode(ptr);
							ptr--;
						}
					}
				}
				// An element test can narrow the child to another node; a null result is a failed
				// test.
				if(resolved) {
					PathElementTest et = pss.getElementTest(sPtr);
					if(et!=null) {
						_involvesElementTests = true;
						child = et.resolveDadNode(child);
						if(child==null) {
							setErrorMessage(
									"'"+nextNodeName+"' element test error: " + et.getErrorMessage(),
									nextNodeName.getAdjustedOffset(nextNodeName.length()+1)
							);
							_elementTestError = true;
							return;
						}
					}
					if(child.getSchemaEquivalentAsInt()==SchemaEquivalent.ELEMENT) {
						lastDomNode = child;
						lastDomNodeIdx = ptr;
					}
					_node[ptr] = child;
					_childIndex[ptr] = childIndex;
					_pssXref[sPtr] = ptr;
					ptr++;
				}
			}
			// Fallback through the concrete model, first by concrete choice (a view-only node),
			// then by plain child name.
			if(!resolved && (guiCci instanceof ConcreteModel)) {
				ConcreteModel ccm = (ConcreteModel)guiCci;
				DomChildOrAttribute dc = ccm.getConcreteChoice(nextNameString);
				if(dc!=null) {
					child = dc.dadNode;
					assert (child==null || child instanceof ViewOnlyDadNode);
				} else {
					child = ccm.dgetChildOfName(nextNameString);
					if(child!=null) {
						childIndex = (ccm).dgetIndexOfChild(child);
					}
				}
				if(child!=null) {
					resolved = true;
					_involvesElementTests = true;
					// Clears the error a failed abbreviation lookup above may have left, since the
					// name did resolve here.
					_errorMessage = null;
					// A view-only child takes no slot of its own; its runtime parent override, if
					// any, replaces lastDomNode in _node or as the context.
					if(child instanceof ViewOnlyDadNode) {
						ViewOnlyDadNode vc = (ViewOnlyDadNode)child;
						DadNode override = vc.getRuntimeParentOverride(lastDomNode);
						assert override==null || lastDomNode!=null;
						if(override!=null) {
							lastDomNode = override;
							if(lastDomNodeIdx>=0) {
								_node[lastDomNodeIdx]=override;
							} else {
								_context = override;
							}
							
						} else if(sPtr==nodeCount-1) {
							if(_errorMessage==null) {
								_errorMessage = "Path cannot address a virtual node";
							}
							_node[ptr]=child;
						}
					} else {
						_node[ptr]=child;
						_childIndex[ptr] = childIndex;
						_pssXref[sPtr] = ptr;
						ptr++;
					}

				}
			}
			if (!resolved) {
				setErrorMessage(
							"Path contains unrecognised name: '"+nextNodeName+"'",
							nextNodeName.getAdjustedOffset(0)
				);
				return;
			}
			// The resolved child, even a virtual one, becomes the parent searched for the next
			// name.
			sNode[++sPtr] = child;
		}		
		// Drops slots left unused by virtual steps, so _node and _childIndex end with exactly ptr
		// entries.
		if(ptr<_node.length) {
			DadNode[] shortNode = new DadNode[ptr];
			System.arraycopy(_node,0,shortNode,0,ptr);
			_node = shortNode;
			int[] shortCI = new int[ptr];
			System.arraycopy(_childIndex,0,shortCI,0,ptr);
			_childIndex = shortCI;
		}
		
		resolvePositionSpecifiers(pss,contextProvider,isDadOnly,givenContext,enclosingPath);
		
		
	}
	
	/**
	 * Walks _node from leadingDotDots onward, pairing each slot with its parsed name through
	 * _pssXref; interposed slots have no name and no specifier. Each slot gets its text and
	 * integer code checked against maxOccurs, then the overall semantics are derived.
	 */
	void resolvePositionSpecifiers(
			PathParsedStringStructure pss, 
			PathSpecificationResolver resolver, 
			boolean isDadOnly, 
			DadNode givenContext,
			Path enclosingPath) {
		int nodeCount = _node.length;
		_positionSpecifierInt = new int[nodeCount];
		_positionSpecifier = new String[nodeCount];
		int sPtr = 0;
		int i;
		for(i=pss._leadingDotDots; i<nodeCount; i++) {
			// _pssXref values rise with the name index and -1 entries are below every i, so one
			// forward scan finds the name for slot i.
			for(;sPtr<_pssXref.length && _pssXref[sPtr]<i;sPtr++) {
			}
			boolean correspondsToSptr = sPtr<_pssXref.length && _pssXref[sPtr]==i;
			OffsetCharSequence sName = correspondsToSptr ? pss._sNodeName[sPtr] : null;
			OffsetCharSequence sPos = correspondsToSptr && pss._sPositionSpecifier!=null ? 
					pss._sPositionSpecifier[sPtr] : null;
			int max = _node[i].getMaxOccurs().getValue();
			String nodeName=_node[i].getName().toString();
			// maxOccurs 0 marks a prohibited node; an interposed slot can never be one, so that
			// case is treated as an internal inconsistency.
			if(max==0) {
				if(sName==null) {
					throw new IllegalStateException("Prohibited node not in PSS");
				}
				setErrorMessage(
						"The use of the prohibited node "
						+ nodeName
						+ " is not allowed",
						sName.getAdjustedOffset(0)
				);
				break;
			}
			// In DAD-only mode or after a specifier syntax error, only the raw text is kept and
			// the code stays 0.
			if(isDadOnly || pss._posnSpecsSyntaxError!=null) {
				if(sPos!=null) {
					_positionSpecifier[i] = sPos.toString();
				}
			} else if(sPos!=null) {
				_positionSpecifier[i] = sPos.toString();
				PathPosnSpecifierSpecification psResult = new PathPosnSpecifierSpecification(sPos);
				if(psResult._syntaxErrorMessage!=null) {
					throw new IllegalStateException("Syntax error in posn spec but pss._posnSpecsSyntaxError was null");
				}
				// Repeat count and nodeset codes are stored as they are, with no maxOccurs check.
				switch(psResult.getAsInt()) {
				case RuntimeVariableResolver.POS_REPEAT_COUNT:
				case RuntimeVariableResolver.POS_NODESET:
					_positionSpecifierInt[i] = psResult._asInt; 
					break;
				default:
					if(max==1) {
						setErrorMessage(
								"Path contains position specifier for non repeating node "+ nodeName,
								sName.getAdjustedOffset(sName.length())
						);
						_positionSpecifierInt[i] = -10;
					}
					switch(psResult.getAsInt()) {

					case RuntimeVariableResolver.POS_PRESENT:
					case RuntimeVariableResolver.POS_COMPARISON:
					case RuntimeVariableResolver.POS_ABSOLUTE_PATH:
					case RuntimeVariableResolver.POS_VARIABLE:
						// Expression-like specifiers are resolved against a partial enclosing path
						// built up to this name, at that path's last node.
						Path posSpecEnclosingPath = Path.makePartialEnclosingPath(pss,sPtr,givenContext,resolver,enclosingPath);
						psResult.resolve(resolver,posSpecEnclosingPath,posSpecEnclosingPath._parsedString._sNodeCount-1);
						break;
					case RuntimeVariableResolver.POS_PLACEHOLDER:
						psResult.resolve(resolver,null,-1);
						break;

					}
					_positionSpecifierInt[i] = psResult._asInt;
					// Only the first resolution error is kept; a message that already carries an
					// offset is used as it is, otherwise the specifier's offset is appended.
					if(psResult._resolutionErrorMessage!=null && _errorMessage==null) {
						if(psResult._resolutionErrorMessage.contains("(at character")) {
							_errorMessage = psResult._resolutionErrorMessage;
						} else {
							_errorMessage = PathParsedStringStructure.combineMessageAndOffset(
								psResult._resolutionErrorMessage,sPos.getAdjustedOffset(0)
							);
						}
					}
					switch(psResult.getAsInt()) {
					case RuntimeVariableResolver.POS_PRESENT:
					case RuntimeVariableResolver.POS_COMPARISON:
					case RuntimeVariableResolver.POS_ABSOLUTE_PATH:
						if(_positionPredicate==null) {
							_positionPredicate = new PathPredicateExpression[_node.length];
						}
						_positionPredicate[i] = psResult._pce;
						break;
					case RuntimeVariableResolver.POS_ANY:
					case RuntimeVariableResolver.POS_ALL:
					case RuntimeVariableResolver.POS_SHOULD_BE_OMITTED:
					case RuntimeVariableResolver.POS_OMITTED:
					case RuntimeVariableResolver.POS_PLACEHOLDER:
					case RuntimeVariableResolver.POS_UNKNOWN:
					case RuntimeVariableResolver.POS_NEW:
					case RuntimeVariableResolver.POS_LAST:
					case RuntimeVariableResolver.POS_REPEAT_COUNT:
					case RuntimeVariableResolver.POS_NODESET:
						break;
					// A variable specifier loses a leading "$" and keeps only the local part of
					// its Name.
					case RuntimeVariableResolver.POS_VARIABLE:
						String s = _positionSpecifier[i];
						if(s.startsWith("$")) {
							s = s.substring(1);
						}
						Name n = new Name(s);
						_positionSpecifier[i] = n.getLocalName();
						break;
					// Non-negative codes are literal positions: "a[3]" on a node with maxOccurs 2
					// raises an error, while an unbounded node accepts any position.
					default:
						if (psResult.getAsInt()>=0) {
							if(psResult._asInt>max && max!=Occurrence.UNBOUNDED_VALUE) {
								setErrorMessage(
										"Path contains position > maximum for node " + nodeName,
										sPos.getAdjustedOffset(0)
								);
							}
						} else {
							throw new IllegalArgumentException("Unrecognized constant "+psResult.getAsInt());
						}
					}
				}
			} else {

				// An omitted specifier is allowed on non-repeating nodes, and on the final node
				// when the path is used as a nodeset or repeat count.
				boolean specialFinalPosnSpec = 
					i == nodeCount -1 && 
					(pss._usageType == Path.USAGE_TYPE_NODESET ||
						pss._usageType == Path.USAGE_TYPE_REPEAT_COUNT);

				if(max==1 || specialFinalPosnSpec) {
					_positionSpecifierInt[i] = 0;
				} else {
					// Offset 0 is used for interposed slots, which have no parsed name.
					setErrorMessage(
							"Path has omitted a position specifier for repeating node "+ nodeName,
							sName==null ? 0 : sName.getAdjustedOffset(0)
					);
					_positionSpecifierInt[i] = -9;
				}
			}
		}
		// The last non-exact code decides the semantics. For codes {0, ANY, 2}, the semantics
		// become those of ANY with index 1; if all are exact, they stay EXACT with -1.
		_positionSpecifierSemantics = RuntimeVariableResolver.PositionSpecifierSemantics.EXACT;
		_lastNonExactPositionSpecifier = -1;
		for(i=0;i<_positionSpecifierInt.length;i++) {
			int ps = _positionSpecifierInt[i];
			if( RuntimeVariableResolver.PositionSpecifierSemantics.semanticsFor(
					ps) !=RuntimeVariableResolver.PositionSpecifierSemantics.EXACT) {
			_positionSpecifierSemantics = 
				RuntimeVariableResolver.PositionSpecifierSemantics.semanticsFor(ps) ;
			_lastNonExactPositionSpecifier = i;
			}
		}

	}
	
	/**
	 * Candidates come from lastDomNode: attributes for names starting with "@", otherwise DOM
	 * children plus invisible matches. Each must fit the nodes already placed after lastDomNode,
	 * exactly one may fit, and no ancestor it would omit may repeat.
	 */
	private DomChildOrAttribute findFromAbbreviation(
			DadNode lastDomNode, OffsetCharSequence nodeName, int lastDomNodeIdx, int ptr) {
		
		int adjustedOffset;
		int startOffset = -1;
		String nameString = nodeName.toString();
		Object candidates;
		if(nodeName.charAt(0)=='@') {
			candidates = lastDomNode.getDomAttribute(nameString);
		} else {
			candidates = LazyList.add(null, lastDomNode.getDomChildren(nameString));
			candidates = LazyList.add(candidates, lastDomNode.getDomInvisible(nameString));
		}
		int validCandidates = 0;
		int candidateCount = LazyList.size(candidates);
		DomChildOrAttribute validCandidate = null;
		for(int k=0; k<candidateCount; k++) {
			DomChildOrAttribute dc = (DomChildOrAttribute)LazyList.get(candidates,k);
			int overlap = findOverlap(_node,dc,lastDomNodeIdx,ptr-1);
			if(overlap!=-1) {
				validCandidates++;
				validCandidate = dc;
				startOffset = overlap;
			}
		}
		adjustedOffset = nodeName.getAdjustedOffset(0);
		if(validCandidates == 0) {
			setErrorMessage("Path contains unrecognised name: '"+nodeName+"'", adjustedOffset);
			return null;
		}
		if(validCandidates>1) {
			setErrorMessage("Path is ambiguous: '"+nodeName+"'", adjustedOffset);
			return null;
		}
		// Ancestors before startOffset are already in the path; the rest will be interposed, and
		// omitting a repeating group is rejected.
		int ancestorCount = validCandidate.invisibleAncestors == null ? 0 : validCandidate.invisibleAncestors.length;
		for(int aIndex=startOffset; aIndex<ancestorCount; aIndex++) {
			if(validCandidate.invisibleAncestors[aIndex].getMaxOccurs().isRepeating()) {
				setErrorMessage("Path is not a permissible abbreviation: '"+
						validCandidate.invisibleAncestors[aIndex].getName()+
						"' is a repeating group and cannot be omitted (prior to '"+nodeName+"')",
						adjustedOffset);
				return null;
			}
		}
		return validCandidate;
	}

	/**
	 * Walks _node backward from currentNodeIdx down to lastDomNodeIdx, stopping at view-only
	 * nodes, and matches those nodes against the candidate's invisible ancestors from innermost
	 * outward. Returns how many outermost ancestors are already present, or -1 on conflict.
	 * Example: with ancestors [G1,G2] and only G1 after lastDomNode, G2 mismatches, G1 matches,
	 * and the result is 1.
	 */
	private static int findOverlap(DadNode[] node, DomChildOrAttribute domChild, int lastDomNodeIdx, int currentNodeIdx) {
		int ancestorIdx = domChild.invisibleAncestors==null ? -1 : domChild.invisibleAncestors.length-1;
		int matchedCount = 0;
		while(currentNodeIdx>lastDomNodeIdx && !(node[currentNodeIdx] instanceof ViewOnlyDadNode)) {
			if(ancestorIdx<0) {
				return -1;
			}
			if(node[currentNodeIdx]!=domChild.invisibleAncestors[ancestorIdx]) {
				if(matchedCount>0) {
					return -1;
				}
			} else {
				matchedCount++;
				currentNodeIdx--;
			}
			ancestorIdx--;
		}
		// A partial match must reach the outermost ancestor; with ancestors [G1,G2] and only G2
		// present, the result is -1.
		if(matchedCount>0 && ancestorIdx>=0) {
			return -1;
		}
		return matchedCount;
	}
	
	/**
	 * Checks only _node[ptr-1] against the ancestors from innermost outward to find how many are
	 * already present. With ancestors [G1,G2] and G1 at ptr-1, startOffset is 1 and only G2 is
	 * inserted. Returns the number inserted so the caller can advance ptr.
	 */
	private int interposeInvisibleAncestors(DomChildOrAttribute dc, int ptr) {
		if(dc.invisibleAncestors==null) {
			return 0;
		}
		int ancestorCount = dc.invisibleAncestors.length;
		int startOffset = ancestorCount;
		int nodeIdx = ptr-1;
		while(startOffset>0 && (nodeIdx<0 || _node[nodeIdx]!=dc.invisibleAncestors[startOffset-1])) {
			startOffset--;
		}
		int additions = ancestorCount-startOffset;
		if(additions==0) {
			return 0;
		}
		int elementCount = _node.length + additions;
		DadNode[] newNode = new DadNode[elementCount];
		int[] newIndex = new int[elementCount];
		// Only the first ptr entries are copied, since later slots hold nothing resolved yet.
		System.arraycopy(_node,0,newNode,0,ptr);
		System.arraycopy(_childIndex,0,newIndex,0,ptr);
		_node = newNode;
		_childIndex = newIndex;
		System.arraycopy(dc.invisibleAncestors,startOffset,_node,ptr,additions);
		System.arraycopy(dc.ancestorIndex,startOffset,_childIndex,ptr,additions);
		return additions;
	}
	
	/**
	 * Grows both arrays by one and places dn at ptr with child index 1; entries from ptr on are
	 * not carried over.
	 */
	private void interposeDadNode(DadNode dn, int ptr) {
		assert dn instanceof ComplexTypeXsdExtension;
		int childIndex = 1;
		int newNodeCount = getNodeCount()+1;
		DadNode[] newNode = new DadNode[newNodeCount];
		int[] newIndex = new int[newNodeCount];
		System.arraycopy(_node,0,newNode,0,ptr);
		System.arraycopy(_childIndex,0,newIndex,0,ptr);
		_node = newNode;
		_childIndex = newIndex;
		_node[ptr] = dn;
		_childIndex[ptr] = childIndex;
	}
	
	/**
	 * Keeps the first ptr-1 entries, dropping the node that interposeDadNode placed at ptr-1
	 * before the caller's ptr++.
	 */
	private void unInterposeDadNode(int ptr) {
		int newNodeCount = getNodeCount()-1;
		DadNode[] newNode = new DadNode[newNodeCount];
		int[] newIndex = new int[newNodeCount];
		System.arraycopy(_node,0,newNode,0,ptr-1);
		System.arraycopy(_childIndex,0,newIndex,0,ptr-1);
		_node = newNode;
		_childIndex = newIndex;
	}
	

	/**
	 * Turns path's runtime nodes into mapping view nodes, taking the first list entry as the
	 * context. It rejects the result when the two addressees disagree, then rebuilds _pssXref so
	 * each parsed name points at its mapping slot, keeping the slots increasing.
	 */
	void buildMappingNodes(Path path) {
		PathNodes runtimeNodes = path._runtimeNodes;
		PathParsedStringStructure pss = path._parsedString;
		List<DadNode> nodeList = new ArrayList<>();
		ArrayList<String> possList = new ArrayList<>();
		getEquivalentMappingNodes(runtimeNodes,nodeList,possList);
		if(_errorMessage!=null) {
			return;
		}
		DadNode mvAddressee = nodeList.get(nodeList.size()-1);
		if(!Path.addresseesAgree(runtimeNodes.getAddressee(),mvAddressee)) {
			_errorMessage = "Inexpressible";
			return;
		}
		_context = nodeList.remove(0);
		possList.remove(0);
		int count = nodeList.size();
		_node = new DadNode[count];
		_node = nodeList.toArray(_node);
		_positionSpecifier = new String[count];
		_positionSpecifier = possList.toArray(_positionSpecifier);
		_pssXref = new int[runtimeNodes._pssXref.length];
		Arrays.fill(_pssXref,-1);
		int myPtr = 0;
		for(int sPtr=0;sPtr<_pssXref.length;sPtr++) {
			int runtimeNodesPtr = runtimeNodes._pssXref[sPtr];
			if(runtimeNodesPtr>=0) { 
				DadNode runtimeNode = runtimeNodes._node[runtimeNodesPtr];
				// Unwraps chains of overrides to the base node so the identity comparison can
				// match a mapping view node.
				while(runtimeNode instanceof OverriddenDadNode) {
					runtimeNode = ((OverriddenDadNode)runtimeNode).getBaseNode();
				}
				boolean matched = false;
				for(int i=myPtr;i<count;i++) {
					if(runtimeNode==_node[i]) {
						_pssXref[sPtr] = i;
						myPtr = i+1;
						matched = true;
						break;
					}
				}
				if(matched) {
					continue;
				}
			}
			// Falls back to the first node at or after myPtr whose name equals the parsed name.
			String sName = pss._sNodeName[sPtr].toString();
			for(int i=myPtr;i<count;i++) {
				DadNode mvNode = _node[i];
				if(mvNode!=null && mvNode.getName().toString().equals(sName)) {
					_pssXref[sPtr] = i;
					myPtr = i+1;
					break;
				}
			}
			
		}
	}
	
	/**
	 * Adds the context, then each runtime node with its specifier, and stops at the first error.
	 * moreNodes tells addNodeToMvLists whether a non-null node follows.
	 */
	void getEquivalentMappingNodes(PathNodes runtimeNodes, List<DadNode> nodeList, ArrayList<String> possList) {
		boolean moreNodes = runtimeNodes.getNodeCount()>0 && runtimeNodes._node[0]!=null; 
		addNodeToMvLists(runtimeNodes._context,
				null ,
				moreNodes,
				nodeList,possList);
		for(int i=0;i<runtimeNodes.getNodeCount() && _errorMessage==null;i++) {
			String posSpec = runtimeNodes._positionSpecifier == null ? null : runtimeNodes._positionSpecifier[i];
			moreNodes = i<runtimeNodes.getNodeCount()-1 && runtimeNodes._node[i+1]!=null; 
			addNodeToMvLists(runtimeNodes._node[i],posSpec,moreNodes,nodeList,possList);
		}
	}	
	
	/**
	 * An overridden node is replaced by its mapping view equivalent, preceded by its invisible
	 * ancestors, with the specifier attached only to the first entry added. Otherwise it is
	 * checked against a preceding view-only override and appended.
	 */
	private void addNodeToMvLists(DadNode thisNode, String positionSpecifier, boolean moreNodes, List<DadNode> nodeList, List<String> possList) {
		if(thisNode instanceof OverriddenDadNode) {
			OverriddenDadNode rodn = (OverriddenDadNode)thisNode;
			
			DomChildOrAttribute viewDC = DadNodeUtils.getEquivalentMappingViewNodes(rodn);
			if(viewDC==null) {
				_errorMessage = "Inexpressible";
				return;
			}
			if(viewDC.invisibleAncestors!=null) {
				for(int i = 0; i < viewDC.invisibleAncestors.length; i++) {
					nodeList.add(viewDC.invisibleAncestors[i]);
					possList.add(positionSpecifier);
					positionSpecifier = null;
				}
			}
			nodeList.add(viewDC.dadNode);
			possList.add(positionSpecifier);
			thisNode = viewDC.dadNode;
		} else {
			if(nodeList.size()>0 && thisNode!=null) {
				DadNode lastNode = nodeList.get(nodeList.size()-1);
				if(lastNode instanceof ViewOnlyDadNode) {
					ViewOnlyDadNode vodn = (ViewOnlyDadNode)lastNode;
					DadNode lastEquivalent = vodn.getEquivalentRuntimeNode();
					// After a runtime override of an extension, the node is skipped when it is
					// that extension and absent from the mapping tree; base content may collapse
					// entries; otherwise its parent must be the extension.
					if((lastEquivalent instanceof ComplexTypeXsdExtension) && vodn.representsRuntimeOverride()) {
						if(lastEquivalent==thisNode) {
							if(!vodn.equivalentRuntimeNodeExistsInMappingTree()) {
								return;
							}
						} else if(thisNode instanceof BaseContent && nodeList.size()>1 &&
							addBaseContentToMvList((BaseContent)thisNode, (ComplexTypeXsdExtension)lastEquivalent, nodeList)) {
							return;
						} else if(lastEquivalent!=thisNode.getParentDadNode()) {
							_errorMessage = "Inexpressible";
							return;
						}
					} else if(lastEquivalent!=null) {
						throw new IllegalStateException("Unexpected lastEquivalent "+lastEquivalent);
					}
				}
			}
			nodeList.add(thisNode);
			possList.add(positionSpecifier);
		}
		// Between steps, each concrete model's no-override node is appended with no specifier,
		// repeating down the chain until none remains.
		if(moreNodes && thisNode!=null) {
			while(true) {
				ComplexContentInterface cci = thisNode.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
				if(!(cci instanceof ConcreteModel)) {
					break;
				}
				ConcreteModel cm = (ConcreteModel)cci;
				DadNode nodeForBase = cm.getNodeForNoOverride();
				if(nodeForBase==null) {
					break;
				}
				nodeList.add(nodeForBase);
				possList.add(null);
				thisNode = nodeForBase;
			}
		}
		
	}
	
	
	/**
	 * When both come from the same config file, this replaces the last two entries with the base
	 * of the abstract node's concrete model. It does this only if the dropped choices node uses
	 * compositor 1. The list is left unchanged when it returns false.
	 */
	private boolean addBaseContentToMvList(
			BaseContent bc, ComplexTypeXsdExtension lastEquivalent,
			List<DadNode> nodeList) {
		if(bc.getDefiningConfigFile()==lastEquivalent.getDefiningConfigFile()) {
			DadNode choicesDN = nodeList.get(nodeList.size()-2);
			ComplexContentInterface choicesCCI = choicesDN.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
			if(choicesCCI instanceof ConcreteModel && 
					choicesCCI.dgetCompositor().asInt()==Compositor.CHOICE) {
				DadNode abstractDN = nodeList.get(nodeList.size()-3);
				ComplexContentInterface abstractCCI = abstractDN.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
				if(abstractCCI instanceof ConcreteModel) {
					nodeList.remove(nodeList.size()-1);
					nodeList.remove(nodeList.size()-1);
					DadNode baseOfAbstract = ((ConcreteModel)abstractCCI).getNodeForNoOverride();
					// With no base node, both entries are removed and nothing is added, yet true
					// still tells the caller to add nothing.
					if(baseOfAbstract!=null) {
						nodeList.add(baseOfAbstract);
					}
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Only the first error is kept, so the reported error is the earliest failure found.
	 */
	private void setErrorMessage(String error, int offset) {
		if(_errorMessage==null) {
			_errorMessage = PathParsedStringStructure.combineMessageAndOffset(error,offset);
		}
	}

	/**
	 * Returns false for null.
	 */
	static boolean usesConcreteModel(DadNode dn) {
		return dn != null && dn.dgetComplexContent(
				DadNode.MAPPING_VIEW_TREE) instanceof ConcreteModel;
	}
	
	
}
