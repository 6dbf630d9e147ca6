package com.zenvavio.transformer.dad;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

/**
 * Get all the ancestor-axis list
 * 
 */
public final class RuleNodeHelper {

	/**
	 * List of proposed nodes that may be included in an ancestor list.
	 * 
	 * @param dn
	 * @return list of candidates nodes
	 */
	static List<DadNode> getTargetableDadNodes(DadNode dn) {
		List<DadNode> targetableNodes = new LinkedList<>();
		// Find the effective type information for this node
		TypeSpecification ts = findTypeSpecification(dn);
		// The order of these calls fixes the order of the list: type ancestors, then the type that
		// holds the specification, then substitution-group parents and the named component, with
		// the root node last.
		addAncestors(ts, targetableNodes);
		addOverridenrule(dn, ts, targetableNodes);
		addNamedComponents(dn, targetableNodes);

		// If the root node, add itself to the end of the list
		if (isRootNode(dn)) {
			targetableNodes.add(dn);
		}

		return targetableNodes;
	}

	private static void addNamedComponents(DadNode dn, List<DadNode> targetableNodes) {
		NamedComponent nc = dn.dgetDefiningNamedComponent();
		if (nc != null) {
			addSubstitutionGroupsParentsFirst(targetableNodes, nc);
			// The node is not added here when it is itself the named component.
			if (nc != dn) {
				targetableNodes.add(nc);
			}
		}
	}

	private static void addSubstitutionGroupsParentsFirst(List<DadNode> targetableNodes, NamedComponent nc) {
		// Add substitution group - parent first
		Deque<NamedComponent> namedComponentsLIFO = new ArrayDeque<>();
		NamedComponent subNC = nc;
		// This walks up the substitution-group chain until a reference is missing, invalid or
		// resolves to null. A cyclic chain would never end.
		while (subNC.getSubstitutionGroupReference() != null && subNC.getSubstitutionGroupReference().isValid()) {
			subNC = (NamedComponent) subNC.getSubstitutionGroupReference().getObject();
			if (subNC == null)
				break;
			namedComponentsLIFO.add(subNC);
		}
		// The chain was collected from nearest to furthest, so reading it in reverse puts the
		// furthest parent first.
		namedComponentsLIFO.descendingIterator().forEachRemaining(targetableNodes::add);
	}

	private static void addOverridenrule(DadNode dn, TypeSpecification ts, List<DadNode> targetableNodes) {
		// Add the named component type containing the type specification, if it is not the node itself
		if (ts != null && ts.getContainingObject() instanceof NamedComponentType && ts.getContainingObject() != dn) {
			targetableNodes.add((NamedComponentType) ts.getContainingObject());
		}
	}

	private static void addAncestors(TypeSpecification ts, List<DadNode> targetableNodes) {
		TypeSpecification[] ancestors = ts == null ? null : ts.dgetAncestors();

		// Add all the ancestor components
		if (ancestors != null) {
			for (TypeSpecification ancestor : ancestors) {
				NamedComponentType nct = (NamedComponentType) ancestor.getRootObject();
				if (nct != null) {
					targetableNodes.add(nct);
				}
			}
		}
	}

	private static TypeSpecification findTypeSpecification(DadNode dn) {
		TypeSpecification ts = dn.getDefinedTypeSpecification();
		// The effective type is used only when the defined type has a substitution group;
		// otherwise the defined type is used.
		if (ts != null && ts.getSubstitutionGroup() != null) {
			// Use the effective type for calculating the list of candidates
			ts = dn.getEffectiveTypeSpecification();
		}
		return ts;
	}

	private static boolean isRootNode(DadNode dn) {
		return dn.getDefiningConfigObject() != null && dn.getDefiningConfigObject().getRootObject() == dn;
	}

	/**
	 * Hidden constructor
	 */
	private RuleNodeHelper() {
		// Throwing here stops instances being created even through reflection.
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
