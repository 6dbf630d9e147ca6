package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertySet;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.smartreferences.RuleSetReference;
import com.zenvavio.transformer.tbeans.ActionFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base for TBeans that invoke rule sets; subclasses pick the rule set directory and run the rule
 * sets collected here.
 */
public abstract  class InvokeRuleset extends ActionFunction {

    /**
     * The property name used to house a rule set reference.
     */
    public static final String NAME_RULESET = "Ruleset";

    public static final String NAME_OUTPUT  = "Node";

    /**
     * Returns the directory for the kind of rule set.
     * @return the configuration name space corresponding to the subclass
     */
    public abstract String getDirectory();

    private List<RuleSetReference > _ruleSetReferences;
    protected NodeSpec _outputSpec;


    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        List<RuleSetReference > l = new ArrayList<>();

        _outputSpec = (NodeSpec) properties.get(NAME_OUTPUT);

        // collect every configured property whose value refers to a rule set
        PropertyValueSet pvs = (PropertyValueSet)owner;
        PropertySet ps = pvs.dgetPropertySet();
        int pCount = ps.size();
        // Only effective properties are looked at; empty slots and non-rule-set values are
        // skipped, and the order follows the property set.
        for (int i = 0; i<pCount;i++) {
            Property p = ps.getEffectiveProperty(i);
            if (p!=null && p.getValue() instanceof RuleSetReference) {
                l.add((RuleSetReference)p.getValue());
            }
        }
        // Wrapped unmodifiable so that callers of getRuleSetReferences cannot change the collected
        // list.
        _ruleSetReferences =  Collections.unmodifiableList(l);
    }

    public List<RuleSetReference> getRuleSetReferences() {
        return _ruleSetReferences;
    }
}
