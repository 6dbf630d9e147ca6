/*
 * Resolves XML namespace prefixes and URIs for a MomNode tree, using either the bindings recorded
 * at parse time or bindings derived from the schema definitions (dad nodes). The static lookups
 * walk up from a target node and pass each node of interest to an UpFromTargetProcessor: lookups
 * stop at the first answer, while accumulators collect every set and fold them together. An
 * instance keeps a NamespaceContextStack. initialize pushes the bindings in scope at the start
 * node, and during a traversal maybePush is called on entry to each node and pop with the returned
 * list on exit. Each frame is first massaged: optionally pulled up from descendants, stripped of
 * bindings already in scope, and trimmed of unused ones.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.ChildRestrictionShadow;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.util.INamespaceContext;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.NamespaceBindings;
import com.zenvavio.transformer.util.NamespaceContextStack;
import com.zenvavio.transformer.util.XMLDecoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.namespace.NamespaceContext;

public class MomTreeNamespaceContext implements NamespaceContext {

	/**
	 * Use parsed bindings? 
	 */
	private static final int USE_PARSED_NSBINDINGS = 1;

	/**
	 * Trim unused NS bindings on the fly
	 */
	public static final int TRIM_UNUSED_NSBINDINGS = 2;

	/**
	 * Pull namespace bindings up from the descendants
	 */
	public static final int PULL_UP_NSBINDINGS = 4;

	/**
	 * Preserve re-declared namespaces during tree traversal
	 */
	private static final int PRESERVE_NS_REDECLARATIONS = 8;

	public static final String PREFIX_FOR_UNDECLARED_NAMESPACE = "UNDECLARED";

	public static final String NAMESPACE_FOR_UNDECLARED_PREFIX = "UNDECLARED";

	/* NamespaceContextStack for use after parse */
	protected final NamespaceContextStack _namespaceContextStack;

	/* flags set at construction */
	private final boolean _useParsedNSBindings;
	/**
	 * When parsed bindings are used, the constructor forces trimming and pull-up off.
	 */
	private final boolean _trimUnusedNSBindings;
	private final boolean _pullUpNSBindings;
	private final boolean _preserveNSRedeclarations;

	/**
	 * Most recent single-binding frame that maybePush built for a message-defined namespace; pop
	 * clears it when that same object leaves the stack.
	 */
	private NamespaceBindings _overriddenNamespaceBindings;
	
	/**
	 * When true, maybePush pushes a node's defining namespace even if its group does not define
	 * the namespace by message, getNamespaceBindingsAtTarget keeps only the xsi and default
	 * prefixes, and pull-up never starts a candidate set.
	 */
	private boolean ignorePrefix;

	/**
	 * Merges everything the decoder has declared, removes duplicates, then drops what is already
	 * in scope at the target from current (not parsed) bindings, leaving the bindings the target
	 * still lacks. The cast requires the decoder's cumulative context to be a
	 * NamespaceContextStack.
	 */
	public static NamespaceBindings makeMissingBindings(MomNode target, XMLDecoder decoder) {
		NamespaceContextStack stack = (NamespaceContextStack) decoder.getCumulativeNamespaceContext();
		NamespaceBindings declaredInDecoder = stack.merge().removeDuplicates();
		NamespaceBindings current = getNamespaceBindingsAtTarget(target, false, false);
		return declaredInDecoder.removeBindingsDeclaredElsewhere(current);
	}

	//////////////////////////////////////////////////////  public static lookups with no processing

	public static String getPrefix(MomNode target, boolean useParsedNSBindings, String nsURI) {
		// A null or empty URI maps to the empty prefix without walking the tree.
		if (nsURI == null || "".equals(nsURI))
			return "";

		// The walk stops at the first node whose bindings give a non-null answer; if none does,
		// null is returned.
		LookUp lookUp = useParsedNSBindings ? new ParsedBindingsPrefixLookup() : new CurrentBindingsPrefixLookup();
		lookUp._question.set(nsURI);
		// The walk holds the root's monitor, so it is serialized with other code that synchronizes
		// on the same root.
		synchronized (target._root) {
			walkUpFromTarget(target, lookUp);
			return lookUp._answer;
		}
	}
	
	/**
	 * Unlike getPrefix, there is no shortcut here: a null or empty prefix is passed straight to
	 * the bindings.
	 */
	public static String getNSURI(MomNode target, boolean useParsedNSBindings, String prefix) {
		LookUp lookUp = useParsedNSBindings ? new ParsedBindingsNSLookup() : new CurrentBindingsNSLookup();
		lookUp._question.set(prefix);
		synchronized (target._root) {
			walkUpFromTarget(target, lookUp);
			return lookUp._answer;
		}
	}

	/**
	 * As an aggregation of NamespaceBindings objects,
	 * this method gives the overall NamespaceBindings object at this target.
	 * Its not so much calculated: calculation should already have been done.
	 * It rather collects the various bindings objects (whether parsed or
	 * not!) in order of precedence and adds them together
	 * @param target
	 * @return the NamespaceBindings object which is the accumulation of the bindings infoset
	 */
	public static NamespaceBindings getNamespaceBindingsAtTarget(MomNode target, boolean useParsedNSBindings, boolean ignorePrefix2) {
		// The walk adds sets in visit order, so index 0 holds the target's bindings and the last
		// index holds the outermost ones.
		TargetAndAboveAccumulator accumulator = useParsedNSBindings ? new TargetAndAboveParsedBindingsAccumulator() : new TargetAndAboveCurrentBindingsAccumulator();
		walkUpFromTarget(target, accumulator);
		int size = LazyList.size(accumulator._bindingsLazyList);
		NamespaceBindings bindingsAtTarget;
		if (size == 0)
			bindingsAtTarget = new NamespaceBindings();
		else {
			// Folding starts from the outermost set and adds each nearer one with addAsOverride.
			// With [target, parent, root] the result is root, then parent added, then target
			// added.
			bindingsAtTarget = (NamespaceBindings) LazyList.get(accumulator._bindingsLazyList, size - 1);
			for (int i = size - 2; i >= 0; i--) {
				NamespaceBindings nxt = (NamespaceBindings) LazyList.get(accumulator._bindingsLazyList, i);
				bindingsAtTarget = bindingsAtTarget.addAsOverride(nxt);
			}
			bindingsAtTarget = bindingsAtTarget.removeDuplicates();
			// Removes every prefix other than xsi and the default prefix, one at a time,
			// reassigning the result on each removal.
			if(ignorePrefix2) {
				for(String prefix: bindingsAtTarget.getPrefixesReverse()) {
					if(!prefix.equals("xsi") && !prefix.equals("")) {
						bindingsAtTarget = bindingsAtTarget.removeNSBinding(prefix, bindingsAtTarget.getNamespaceURI(prefix));
					}					
				}				
			}
		}
		return bindingsAtTarget;
	}

	//////////////////////////////////////////////////////////// INSTANCE METHODS

	protected MomTreeNamespaceContext(int nsFlags, boolean ignorePrefix) {
		this.ignorePrefix = ignorePrefix;
		// The stack stays empty until initialize pushes the base frame.
		_namespaceContextStack = new NamespaceContextStack();
		// calculate flags
		_useParsedNSBindings = (nsFlags & USE_PARSED_NSBINDINGS) == USE_PARSED_NSBINDINGS;
		_preserveNSRedeclarations = (nsFlags & PRESERVE_NS_REDECLARATIONS) == PRESERVE_NS_REDECLARATIONS;
		// For example, nsFlags 6 enables trimming and pull-up, but nsFlags 7 turns on parsed
		// bindings and both end up false.
		if (_useParsedNSBindings) {
			_trimUnusedNSBindings = false;
			_pullUpNSBindings = false;
		} else {
			_trimUnusedNSBindings = (nsFlags & TRIM_UNUSED_NSBINDINGS) == TRIM_UNUSED_NSBINDINGS;
			_pullUpNSBindings = (nsFlags & PULL_UP_NSBINDINGS) == PULL_UP_NSBINDINGS;
		}

	}

	/**
	 * initialize contents of this context
	 * 
	 * @param target
	 */
	protected void initialize(MomNode target, boolean ignorePrefix2) {
		
		// Must run before lookups or maybePush. It replaces ignorePrefix and pushes the massaged
		// bindings in scope at the target as the base frame.
		this.ignorePrefix = ignorePrefix2;
		// set up the current namespace
		NamespaceBindings bindingsAtTarget = getNamespaceBindingsAtTarget(target, _useParsedNSBindings, ignorePrefix2);
		_namespaceContextStack.push(massageNamespaceBindings(bindingsAtTarget, target));
	}

	@Override
	public String getPrefix(String nsURI) {
		if ("".equals(nsURI))
			return "";
		String prefix = _namespaceContextStack.getPrefix(nsURI);
		// On a miss, a null URI yields "", parsed mode throws
		// MissingParsedNamespaceBindingsException, and current mode returns null.
		if (prefix == null) {
			if (nsURI == null)
				return "";
			if (_useParsedNSBindings)
				throw new MissingParsedNamespaceBindingsException("No binding at parse time for " + nsURI);
		}
		return prefix;
	}

	@Override
	public String getNamespaceURI(String prefix) {
		return _namespaceContextStack.getNamespaceURI(prefix);
	}

	@Override
	public Iterator getPrefixes(String namespaceURI) {
		return _namespaceContextStack.getPrefixes(namespaceURI);
	}

	/**
	 * Appends mom to the list only when a frame was actually pushed, so passing the list to
	 * pop(Object) undoes exactly those pushes.
	 */
	protected Object maybePush(MomNode mom, Object lazyListOfPushed) {
		return maybePush(mom) ? LazyList.add(lazyListOfPushed, mom) : lazyListOfPushed;
	}

	private boolean maybePush(MomNode mom) {
		NamespaceBindings nb;
		// In parsed mode the frame is the node's parsed bindings. In current mode a non-wildcard
		// node gets one binding for its dad namespace, but only when the group defines it by
		// message (or ignorePrefix is set) and the URI is non-empty.
		if (_useParsedNSBindings)
			nb = mom.getParsedNamespaceBindings();
		else {
			nb = null;
			if (mom._tse != SchemaEquivalent.WILDCARD && mom._tse != SchemaEquivalent.ATTRIBUTE_WILDCARD) {
				DadNode dadNode = mom._dadNode;
				MessageDefinitionGroup definingGroup = dadNode.getDefiningGroup();
				if (definingGroup != null && (definingGroup.dHasNamespaceDefinedByMessage() || ignorePrefix)) {
					String dadNSURI = dadNode.getNamespaceURI();
					if (dadNSURI != null && !"".equals(dadNSURI)) {
						nb = new NamespaceBindings();
						MessageDefinitionGroup rootMdg = mom.getRoot().getDadNode().getDefiningGroup();
						// A ChildRestrictionShadow whose defining group equals the root's group
						// takes the prefix-owning group from its root component definition
						// instead.
						if (dadNode instanceof ChildRestrictionShadow && rootMdg == definingGroup)
							rootMdg = ((ComponentDefinition) ((ChildRestrictionShadow) dadNode).getRootObject()).getDefiningGroup();
						if (rootMdg == null)
							throw new IllegalStateException("Overridden namespace with null MDG");
						String prefix = rootMdg.dgetNSPrefix(definingGroup);
						nb.put(prefix, dadNSURI);

						nb.setInheritedNamespace(dadNSURI);
						// Remembered so that pop can tell when this frame leaves the stack.
						_overriddenNamespaceBindings = nb;
					}
				}
			} else {
				// wildcard nodes (types 8 and 9) carry their own current bindings
				nb = mom.getCurrentNamespaceBindings();
			}
		}
		if (nb != null) {
			nb = massageNamespaceBindings(nb, mom);
			// ignore null or empty (unless of course it is an (empty space) default for the first time)
			if (!nb.isEmpty() || nb.getInheritedNamespace() != null) {
				_namespaceContextStack.push(nb);
				return true;
			}
		}
		return false;
	}

	void pop(Object lazyListOfPushed) {
		// Pops once per entry, matching one frame for each node that maybePush reported.
		for (int i = LazyList.size(lazyListOfPushed); i > 0; --i)
			pop();
	}

	void pop() {
		INamespaceContext popped = _namespaceContextStack.pop();
		// Compared by identity, so only popping that exact frame clears the field.
		if (popped == _overriddenNamespaceBindings)
			_overriddenNamespaceBindings = null;
	}

	private NamespaceBindings massageNamespaceBindings(NamespaceBindings nb, MomNode owner) {
		// Pull-up runs first, so pulled bindings also go through the redeclaration removal and
		// trimming below.
		if (_pullUpNSBindings) {
			PullUpNSBindings pullUpNSBindings = new PullUpNSBindings(nb, ignorePrefix);
			pullUpNSBindings.recurse(owner);
			if (pullUpNSBindings._candidatesToPullUp != null && !pullUpNSBindings._candidatesToPullUp.isEmpty())
				nb = nb.addAsOverride(pullUpNSBindings._candidatesToPullUp);
		}
		// if we are not preserving NS redeclarations, we can clear declarations that are same as at the last namespace context - i.e. no change
		if (!_preserveNSRedeclarations)
			nb = nb.removeBindingsDeclaredElsewhere(_namespaceContextStack).removeDuplicates();

		// Attribute wildcard nodes are always trimmed, even when trimming is off.
		if (nb.size() > 0 && (_trimUnusedNSBindings || owner._tse == SchemaEquivalent.ATTRIBUTE_WILDCARD))
			nb = trimUnusedBindings(nb, owner);
		return nb;
	}

	/**
	 * Removes from nb every binding that neither the owner nor any of its descendants uses; if all
	 * are used, nb itself is returned.
	 */
	public static NamespaceBindings trimUnusedBindings(NamespaceBindings nb, MomNode owner) {
		FindUnusedNSBindings recursion = new FindUnusedNSBindings(nb);
		recursion.recurse(owner);
		return recursion._unused.isEmpty() ? nb : nb.removeBindingsDeclaredElsewhere(recursion._unused);
	}

	//////////////////////////////////////////////////////////////// statics private

	/**
	 * Entry point for walking-up-from-target processing
	 * @param target
	 * @param processor
	 */
	private static void walkUpFromTarget(MomNode target, UpFromTargetProcessor processor) {
		if (processor.usingParsedNamespaceBindings())
			walkUpParsedFromTarget(target, processor);
		else
			walkUpCurrentFromTarget(target, processor);
	}

	/**
	 * Reports every node, target first, that has parsed bindings. The throw happens only when no
	 * node on the way up had any; an early stop by the processor returns before the check.
	 */
	private static void walkUpParsedFromTarget(MomNode target, UpFromTargetProcessor processor) {
		boolean foundSomething = false;
		for (MomNode mom = target; mom != null; mom = mom.getParent()) {
			NamespaceBindings bindings = mom.getParsedNamespaceBindings();
			if (bindings != null) {
				foundSomething = true;
				if (!processor.callback(mom, ReasonForInterest.PARSED))
					return;
			}
		}
		if (!foundSomething)
			throw new MissingParsedNamespaceBindingsException("There is no history of parsed namespace bindings for this node");
	}

	/**
	 * Three stages. First, wildcard nodes from the target upward report their own current
	 * bindings. Next, the walk continues over nodes whose group has a chameleon namespace, and the
	 * first one with a non-empty message-defined URI is reported as OVERRIDDEN_TNS; the loop ends
	 * there, or at the first node without a chameleon group. Last, the root is reported, unless a
	 * callback stopped the walk earlier.
	 */
	private static void walkUpCurrentFromTarget(MomNode target, UpFromTargetProcessor processor) {
		MomNode mom;
		for (mom = target; mom != null && (mom._tse == SchemaEquivalent.WILDCARD || mom._tse == SchemaEquivalent.ATTRIBUTE_WILDCARD); mom = mom.getParent()) {
			NamespaceBindings bindings = mom.getCurrentNamespaceBindings();
			if (bindings != null && !processor.callback(mom, ReasonForInterest.WILDCARD))
				return;
		}
		for (; mom != null; mom = mom.getParent()) {
			DadNode dadNode = mom.getDadNode();
			MessageDefinitionGroup mdg = dadNode.getDefiningGroup();
			if (mdg != null && mdg.dHasChameleonNamespace()) {
				if (mdg.dHasNamespaceDefinedByMessage()) {
					String dadNSURI = dadNode.getNamespaceURI();
					if (dadNSURI != null && !"".equals(dadNSURI)) {
						if (!processor.callback(mom, ReasonForInterest.OVERRIDDEN_TNS))
							return;
						// Only the nearest overriding node counts, but the root is still reported
						// after the loop.
						break;
					}
				}
			} else
				break;
		}
		// finally consult the bindings of the root
		processor.callback(target._root, ReasonForInterest.ROOT);
	}

	/**
	 * Rebuilds the set that belongs to the reason. ROOT gives the group's bindings, or just the
	 * xsi binding when there is no group; OVERRIDDEN_TNS gives the same one-binding set that
	 * maybePush builds.
	 */
	private static NamespaceBindings getBindings(MomNode momNode, ReasonForInterest reason) {
		NamespaceBindings bindings;
		switch (reason) {
			case PARSED :
				bindings = momNode.getParsedNamespaceBindings();
				break;
			case WILDCARD :
				bindings = momNode.getCurrentNamespaceBindings();
				break;
			case ROOT :
				MessageDefinitionGroup mdg = momNode.getDadNode().getDefiningGroup();
				if (mdg == null) {
					bindings = new NamespaceBindings();
					bindings.putXsiBinding();
				} else
					bindings = mdg.dgetNamespaceBindings();
				break;
			case OVERRIDDEN_TNS :
				DadNode dadNode = momNode.getDadNode();
				mdg = dadNode.getDefiningGroup();
				MessageDefinitionGroup rootMdg = momNode.getRoot().getDadNode().getDefiningGroup();
				if (dadNode instanceof ChildRestrictionShadow && rootMdg == mdg)
					rootMdg = ((ComponentDefinition) ((ChildRestrictionShadow) dadNode).getRootObject()).getDefiningGroup();
				if (rootMdg == null)
					throw new IllegalStateException("Overridden namespace with null MDG");
				String prefix = rootMdg.dgetNSPrefix(mdg);
				String dadNSURI = dadNode.getNamespaceURI();
				bindings = new NamespaceBindings();
				bindings.put(prefix, dadNSURI);

				bindings.setInheritedNamespace(dadNSURI);
				break;
			default :
				throw new IllegalStateException("Unexpected reason " + reason);
		}
		return bindings;
	}

	/**
	 * Tells getBindings which source of bindings to read for a reported node.
	 */
	static enum ReasonForInterest {
		PARSED, WILDCARD, OVERRIDDEN_TNS, ROOT
	}

	/**
	 * Base for processors that accumulate bindings from the target upwards
	 */
	abstract static class TargetAndAboveAccumulator implements UpFromTargetProcessor {	
		/**
		 * LazyList of the collected sets in visit order, target side first.
		 */
		Object _bindingsLazyList;
	}

	/**
	 * Collects parsed bindings (which all must exist)
	 */
	static class TargetAndAboveParsedBindingsAccumulator extends TargetAndAboveAccumulator {
		@Override
		public boolean usingParsedNamespaceBindings() {
			return true;
		}

		@Override
		public boolean callback(MomNode momNode, ReasonForInterest reason) {
			// Adds every reported set, since the parsed walk reports only nodes whose parsed
			// bindings are non-null.
			_bindingsLazyList = LazyList.add(_bindingsLazyList, momNode.getParsedNamespaceBindings());
			return true;
		}
	}

	/**
	 * Collects current bindings according to the rules for locating them
	 */
	static class TargetAndAboveCurrentBindingsAccumulator extends TargetAndAboveAccumulator {
		@Override
		public boolean usingParsedNamespaceBindings() {
			return false;
		}

		@Override
		public boolean callback(MomNode momNode, ReasonForInterest reason) {
			NamespaceBindings bindings = getBindings(momNode, reason);
			// Null or empty sets are skipped, so they play no part in the fold.
			if (bindings != null && bindings.size() > 0)
				_bindingsLazyList = LazyList.add(_bindingsLazyList, bindings);
			return true;
		}
	}

	/**
	 * Looks for the first match in the NamespaceBindings as it walks up from-target. Two sub-cases:
	 * prefix lookup and namespace lookup
	 */
	abstract static class LookUp implements UpFromTargetProcessor {
		/**
		 * Set once before the walk; callback reads it for each reported node.
		 */
		AtomicReference<String> _question = new AtomicReference<>();
		String _answer;

		abstract String doLookup(NamespaceBindings bindings, String question);

		@Override
		public boolean callback(MomNode momNode, ReasonForInterest reason) {
			NamespaceBindings bindings = getBindings(momNode, reason);
			if (bindings != null)
				_answer = doLookup(bindings, _question.get());
			// Returning false ends the walk as soon as a set answers, so the nearest match wins.
			return _answer == null;
		}
	}

	abstract static class CurrentBindingsLookup extends LookUp {
		@Override
		public boolean usingParsedNamespaceBindings() {
			return false;
		}
	}

	static class CurrentBindingsPrefixLookup extends CurrentBindingsLookup {
		@Override
		String doLookup(NamespaceBindings bindings, String question) {
			return bindings.getPrefix(question);
		}
	}

	static class CurrentBindingsNSLookup extends CurrentBindingsLookup {
		@Override
		String doLookup(NamespaceBindings bindings, String question) {
			return bindings.getNamespaceURI(question);
		}
	}

	abstract static class ParsedBindingsLookup extends LookUp {
		@Override
		public boolean usingParsedNamespaceBindings() {
			return true;
		}
	}

	static class ParsedBindingsPrefixLookup extends ParsedBindingsLookup {
		@Override
		String doLookup(NamespaceBindings bindings, String question) {
			return bindings.getPrefix(question);
		}
	}

	static class ParsedBindingsNSLookup extends ParsedBindingsLookup {
		@Override
		String doLookup(NamespaceBindings bindings, String question) {
			return bindings.getNamespaceURI(question);
		}
	}

	interface UpFromTargetProcessor {
		/** if true, do parsed, else do current */
		boolean usingParsedNamespaceBindings();

		/** callback with an interested MomNode along with why it is interesting */
		boolean callback(MomNode momNode, ReasonForInterest reason);
	}

	////////////////////////////// member classes

	/**
	 * Finds those of the given bindings that are not used by the owner or
	 * its descendants.
	 */
	@SuppressWarnings("synthetic-access")
	private static class FindUnusedNSBindings extends MomRecursion {
		/* immutable data */
		private final NamespaceBindings _nb;
		/* output */
		NamespaceBindings _unused;

		/* constructor */
		FindUnusedNSBindings(NamespaceBindings nb) {
			_nb = nb;
			// Starts as a copy of every binding; each use found in the subtree removes one, and
			// whatever remains is unused.
			_unused = new NamespaceBindings(_nb);
		}

		/* overrides */
		@Override
		public boolean preCallback(ComplexNode origin, ComplexNode branch) {
			doIt(branch);
			// Stops descending once every binding has been shown to be in use.
			return !getFinished();
		}

		@Override
		public void leafCallback(ComplexNode origin, SimpleNode leaf) {
			doIt(leaf);
		}

		/* shared */
		private void doIt(MomNode mom) {
			// Any xsi attribute keeps the xsi binding.
			if (mom.hasXsiAttributes()) {
				_unused.removeXsiBinding();
			}
			// An xsi type override keeps the binding whose URI is the namespace of the defining
			// named type.
			if (mom.hasXsiTypeOverride()) {
				NamedComponentType nct = mom._dadNode.dgetDefiningNamedComponentType();
				String typeNS = nct.getNamespaceURI();
				String ns = _unused.getPrefix(typeNS);
				if (ns != null)
					_unused.remove(ns, typeNS);
			}
			String namespaceURI = mom.getNamespaceURI();
			if (mom._tse == SchemaEquivalent.ATTRIBUTE_WILDCARD) {
				// watch out for xsi:type=
				if ("http://www.w3.org/2001/XMLSchema-instance".equals(namespaceURI) && "type".equals(mom._dadNode.getXMLName())) {
					String value = ((SimpleNode) mom).getStringValue();
					if (value != null) {
						int idx = value.indexOf(':');
						String prefix = idx < 1 ? "" : value.substring(0, idx);
						String typeNS = _unused.getNamespaceURI(prefix);
						if (typeNS != null)
							removeNamespace(typeNS);
					}
				}
			}
			// The node's own namespace counts as used unless it is empty.
			if (!"".equals(namespaceURI))
				removeNamespace(namespaceURI);
			if (_unused.isEmpty())
				setFinished();
		}

		void removeNamespace(String nsURI) {
			String prefix = _unused.getPrefix(nsURI);
			if (prefix != null) {
				_unused.remove(prefix, nsURI);
			}
		}
	}

	private static class PullUpNSBindings extends MomRecursion {
		/* immutable data */
		private final NamespaceBindings _targetBindings;
		/* output */
		private NamespaceBindings _candidatesToPullUp;
		/* data */
		private final MomTreeNamespaceContext _helper;
		List<String> _clashingNSURIs;
		List<String> _clashingPrefixes;
		private final List<MomNode> _pushed;

		/* constructor */
		PullUpNSBindings(NamespaceBindings nb, boolean ignorePrefix) {
			_targetBindings = nb;
			// Flags 0 give a helper in current mode that neither pulls up (so massaging cannot
			// recurse again) nor preserves redeclarations, so each frame it pushes has lost the
			// bindings already pushed within this subtree.
			_helper = new MomTreeNamespaceContext(0, ignorePrefix);
			_pushed = new ArrayList<>();
		}

		/* overrides */
		@Override
		public boolean preCallback(ComplexNode origin, ComplexNode branch) {
			// Branch pushes are remembered so that postCallback pops them on exit; leaf pushes are
			// popped right away.
			if (_helper.maybePush(branch)) {
				_pushed.add(branch);
				pullOneUp();
			}
			return true;
		}

		@Override
		public void leafCallback(ComplexNode origin, SimpleNode leaf) {
			boolean pushed = _helper.maybePush(leaf);
			if (pushed) {
				pullOneUp();
				_helper.pop();
			}
		}

		@Override
		public void postCallback(ComplexNode origin, ComplexNode branch) {
			int last = _pushed.size() - 1;
			// Pops only when this branch is the most recently pushed one, since branches that
			// pushed nothing were never recorded.
			if (last >= 0 && _pushed.get(last) == branch) {
				_pushed.remove(last);
				_helper.pop();
			}
		}

		/* shared */
		private void pullOneUp() {
			// Checks the frame just pushed. A binding becomes a candidate when the target bindings
			// know neither its prefix nor its URI, and when it has not already been marked as
			// clashing.
			INamespaceContext peek = _helper._namespaceContextStack.peek();
			if (peek != null) {
				for (String prefix : peek.getPrefixes()) {
					if (_clashingPrefixes == null || !_clashingPrefixes.contains(prefix)) {
						String namespaceURI = peek.getNamespaceURI(prefix);
						if (_clashingNSURIs == null || !_clashingNSURIs.contains(namespaceURI)) {
							// if the target bindings already know about this, or one like it, don't pull it up.
							if (_targetBindings.getNamespaceURI(prefix) == null && _targetBindings.getPrefix(namespaceURI) == null) {
								if (_candidatesToPullUp != null) {
									// if neither namespace or prefix is redeclared, then pull it up (the normal case)
									String otherPrefix = _candidatesToPullUp.getPrefix(namespaceURI);
									String otherNamespace = _candidatesToPullUp.getNamespaceURI(prefix);
									// A binding that matches neither an existing candidate's
									// prefix nor its URI is added as a candidate.
									if (otherNamespace == null && otherPrefix == null)
										_candidatesToPullUp.add(prefix, namespaceURI);
									else {
										// if the same, then also OK
										if (!((namespaceURI.equals(otherNamespace) && prefix.equals(otherPrefix)))) {
											// redeclaration of the namespace for a second prefix
											if (otherPrefix != null) {
												// For example, if the candidates hold a→u1 and the
												// frame has b→u1, then a→u1 is dropped, a is marked
												// as clashing, and b→u1 is not added in this step.
												_candidatesToPullUp.remove(otherPrefix, namespaceURI);
												// don't pull this up
												if (_clashingPrefixes == null)
													_clashingPrefixes = new ArrayList<>();
												_clashingPrefixes.add(otherPrefix);
											}
											// redeclaration of the prefix for a second namespace URI
											if (otherNamespace != null) {
												_candidatesToPullUp.remove(prefix, otherNamespace);
												// don't pull this up
												if (_clashingNSURIs == null)
													_clashingNSURIs = new ArrayList<>();
												_clashingNSURIs.add(otherNamespace);
											}
										}
									}
								} else{
									// With ignorePrefix, the candidate set is never created, so
									// nothing is pulled up.
									if(_helper.ignorePrefix)
										continue;
									_candidatesToPullUp = new NamespaceBindings();
									_candidatesToPullUp.add(prefix, namespaceURI);
								}
							}
						}
					}
				}
			} else
				throw new NullPointerException("Unable to retrieve namespace context stack");
		}
	}

}
