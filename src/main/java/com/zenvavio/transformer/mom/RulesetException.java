package com.zenvavio.transformer.mom;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * RulesetException represents what the name suggests - an error which broke a rule somewhere
 * These messages will come from rules defined in some ruleset definition.
 */
public class RulesetException extends MomNodeException {
	
	private final MomNodeException.RelatedNode relatedNodes[];
	private final String ruleIdentifier;

	public RulesetException(String rule, String s, String constraint, MomNodeException.RelatedNode[] addedNodes, MomNodeException[] junk) {
		super(rule, s, constraint, junk);
		// The identifier is always prefixed, e.g. rule "R1" gives "ValidationRuleset - R1".
		this.ruleIdentifier = "ValidationRuleset - " + rule;
		this.relatedNodes = addedNodes;
	}

	public RulesetException(String rule, String s, String constraint, MomNodeException.RelatedNode[] addedNodes) {
		super(rule, s, constraint);
		this.ruleIdentifier = "ValidationRuleset - " + rule;
		this.relatedNodes = addedNodes;
	}
	
	@Override
	protected boolean determinedByHistory() { 
		return true; 
	}
	
	@Override
	protected boolean determinedByContent() {
		return false;
	}
	
	@Override
	protected boolean determinedByDefinition() {
		return false;
	}
	
	/**
	 * returns a list with the related nodes.
	 * May be empty but never null.
	 */
	@Override
	public List<MomNodeException.RelatedNode> getRelatedNodes() {
		// A null array becomes an empty list; otherwise the list is backed by the array and cannot
		// change size.
		return relatedNodes == null ? Collections.<MomNodeException.RelatedNode>emptyList() : Arrays.asList(relatedNodes);
	}
	
	@Override
	public String getRuleIdentifier() {
		return ruleIdentifier;
	}

}
