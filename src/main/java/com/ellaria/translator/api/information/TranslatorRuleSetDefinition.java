/*
 * Package-private base for rule set wrappers that supplies the RuleSet name and description
 * accessors and exposes the rule set's keys.
 */
package com.ellaria.translator.api.information;

import com.zenvavio.transformer.dad.RuleSet;

import java.util.List;

abstract class TranslatorRuleSetDefinition<T extends RuleSet> extends TranslatorDefinition<T> {

    TranslatorRuleSetDefinition(final T ruleSet) {
        super(ruleSet, RuleSet::getName, RuleSet::getDescription);
    }

    public List<String> getKeys() {
        return internalDefinition.getRuleSetKeys();
    }
}
