/*
 * Runs one or more validation rule sets against a node chosen by the action's output spec.
 * setProperties turns the rule set references into a cached array, so it must run before
 * doFunction, which reads that array. doFunction finds the node, skips the action if the node is
 * absent, and otherwise hands the node and every cached rule set to the static validator.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.ValidationRuleSet;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.dad.smartreferences.RuleSetReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;

import java.util.List;
import java.util.Map;

/**
 * Action to run a Validation Ruleset
 *
 */
public class InvokeValidationRuleset extends InvokeRuleset
{
    /**
     * One entry per rule set reference, in the same order as the references; it stays null until
     * setProperties runs.
     */
    private ValidationRuleSet[] _ruleSets;

    @Override
    public String getDirectory()
    {
        return GroupName.VALIDATION_RULE_SETS.toString();
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        super.setProperties(owner, properties, configuration);
        
        // Resolve and cache the referenced rulesets
        List<RuleSetReference> refs = getRuleSetReferences();
        // An empty reference list gives an empty array.
        _ruleSets = new ValidationRuleSet[refs.size()];
        for (int i = 0; i < refs.size(); i++)
        {
            // The cast fails with ClassCastException if a referenced object is not a
            // ValidationRuleSet.
            _ruleSets[i] = (ValidationRuleSet)refs.get(i).getObject();
        }        
    }
    
    @Override
    public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime) throws ActionException, MomNodeException, SkipAction
    {
        // Get node to validate
        MomNode outputNode = _outputSpec.rgetNode(runtime);
        
        if (outputNode == null)
        {
            // An absent node ends this action with the SOURCE_ABSENT scenario, so no validation
            // runs.
            throw new SkipAction(runtime, AER_Scenario.SOURCE_ABSENT);
        }
        
        // Validate the node against the ruleset.
        // This may throw an exception to halt processing of this message if the validation fails
        ValidationRuleSet.validate(outputNode, runtime, _ruleSets);
    }

}
