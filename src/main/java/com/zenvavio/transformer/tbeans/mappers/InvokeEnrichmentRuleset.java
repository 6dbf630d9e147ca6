/*
 * Applies enrichment rule sets to a node of the message. setProperties lets the parent collect the
 * rule set references and the output spec, then resolves each reference to its rule set once.
 * doFunction locates the output node at run time and hands it, with all the resolved rule sets, to
 * EnrichmentRuleSet.enrich.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.EnrichmentRuleSet;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.dad.smartreferences.RuleSetReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;

import java.util.List;
import java.util.Map;

/**
 * TBean for invoking a set of {@link EnrichmentRuleSet}s.
 */
public class InvokeEnrichmentRuleset extends InvokeRuleset {


    private EnrichmentRuleSet[] _ruleSets;

    public String getDirectory() {
        return GroupName.ENRICHMENT_RULE_SETS.toString();
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        // This call has to come first, because it fills the reference list and _outputSpec used
        // below.
        super.setProperties(owner, properties, configuration);
        List<RuleSetReference> refs = getRuleSetReferences();
        _ruleSets = new EnrichmentRuleSet[refs.size()];
        for (int i = 0; i < refs.size(); i++) {
            _ruleSets[i] = (EnrichmentRuleSet) refs.get(i).getObject();
        }
    }

    public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime) throws ActionException, MomNodeException, SkipAction {
        MomNode outputNode =  _outputSpec.rgetNode(runtime);
        if (outputNode == null) {
            // An absent output node skips the action with the SOURCE_ABSENT scenario instead of
            // enriching nothing.
            throw new SkipAction(runtime,AER_Scenario.SOURCE_ABSENT);
        }
        EnrichmentRuleSet.enrich(outputNode,runtime,_ruleSets);
    }
}
