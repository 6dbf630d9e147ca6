/*
 * Validation rule set wrapper whose name, description and keys all come from the rule set base.
 */
package com.ellaria.translator.api.information;

import com.zenvavio.transformer.dad.ValidationRuleSet;

public class TranslatorValidationDefinition extends TranslatorRuleSetDefinition<ValidationRuleSet> {
    public TranslatorValidationDefinition(final ValidationRuleSet ruleSet) {
        super(ruleSet);
    }
}
