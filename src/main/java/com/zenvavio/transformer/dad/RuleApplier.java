package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.dad.smartreferences.RuleSetReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomRecursion;
import com.zenvavio.transformer.mom.SimpleNode;

import java.util.Arrays;

/**
 * Walks a MoM subtree and applies the rules affecting its nodes to the appropriate DadNodes.
 * A single walk can apply rules from multiple rulesets - order of execution is sequential, ruleset by ruleset.
 * Subclasses implement applyRule() to target the phase specific rules required.
 */

abstract class RuleApplier<T,U extends RuleSet> extends MomRecursion {	
	
	/**
	 * Passed unchanged to subclasses for use when applying rules.
	 */
	T						contextObject;
	U[] 					ruleSets;
	private ActionException exception 		= null;		// if != null the exception received while attempting to apply rules
	
	RuleApplier(T contextObject, U... ruleSets) {
		super();
		if (ruleSets == null) {
			throw new IllegalArgumentException("ruleSets cannot be null");
		}
		this.contextObject = contextObject;
		this.ruleSets = ruleSets;
	}
	
	
	/**
	 * Every ruleset is loaded against the tree root before the walk starts; afterwards
	 * getActionException must be checked, because a rule failure stops the walk without throwing.
	 */
	void applyRulesToTree(/*@NotNull*/ MomNode target) {
		
		for (int i=0; i<ruleSets.length;i++) {
			// every ruleset is loaded against the root of the tree before walking it
			U ruleSet = ruleSets[i];
			ruleSet.traceInvocation();
			ruleSet.tryLoadRuleSetOuter(target.getRoot().getDadNode());
		}
		
		recurse(target);
	}
	
	protected abstract void applyRule(/*@NotNull*/ IRule<? extends RuleSetReference> rule, /*@NotNull*/ MomNode mom) throws ActionException;
	protected abstract int getRuntimeState();
	
	private	boolean applyRulesToNode(/*@NotNull*/ MomNode mom) {
		boolean descendFurther 	= false;
		try {
			for (int i=0; i<ruleSets.length;i++) {
				RuleSetDadRules rules   = applyRuleset(mom, ruleSets[i]);
				// Every ruleset is applied to each node, even once one has reported potential,
				// since the flag only controls descent.
				descendFurther			= descendFurther || rules.isHasPotential();
			}
		} catch (ActionException e) {
			// Only the first failure is kept, because setFinished stops the recursion.
			exception	= e;
			setFinished();	// no point continuing !
		}
		
		return descendFurther;
	}
	
	private RuleSetDadRules /*@NotNull*/ applyRuleset(/*@NotNull*/ MomNode mom, U ruleSet) throws ActionException {
		
		// overridden nodes need their ruleset loaded separately
		DadNode dadNode	= mom.getDadNode();
		if (dadNode instanceof OverriddenDadNode) {
			ruleSet.tryLoadRuleSetOuter(dadNode);
		}
		
		RuleSetDadRules rules   = ruleSet.getRules(dadNode);

		if (rules.hasDirectOrIndirectRules()) {
			// Rules can be attached to other DAD nodes that target this one, so each targetable
			// node's rules are applied to the same MoM node.
			for (DadNode ruleTarget : RuleNodeHelper.getTargetableDadNodes(dadNode)) {
				RuleSetDadRules targetRules   = ruleSet.getRules(ruleTarget);
				applyEachRuleToMom(mom, targetRules);										// might be empty but thats OK			 			
			}
		}
		
		return rules;
	}

	private void applyEachRuleToMom(/*@NotNull*/ MomNode mom, RuleSetDadRules targetRules) throws ActionException {		
		for(IRule rule : targetRules.getRules()) {
			if (rule != null) {
				applyRule(rule,mom);
			}
		}
	}
	
	ActionException getActionException() {
		return exception;
	}

	// descend into the branch if any rules may still apply below it or it has ever contained overrides
	@Override
	public boolean preCallback(ComplexNode momParent, ComplexNode momChild) {
		boolean descendFurther = applyRulesToNode(momChild);
				
		// A branch that has ever held overrides is still walked, because overridden nodes load
		// their rulesets separately.
		return (descendFurther || momChild.hasEverContainedOverrides());	
	}

	@Override
	public void leafCallback(ComplexNode momParent, SimpleNode momChild) {
		// Leaves have no children, so the descend flag is ignored.
		applyRulesToNode(momChild);
	}

	U[] getRuleSetsExternal() {
		// return a copy so the original is not affected
		return Arrays.copyOf(ruleSets, ruleSets.length);		
	}
	
}
