/*
 * Enrichment rule set wrapper whose name, description and keys all come from the shared rule set
 * base.
 */
package com.ellaria.translator.api.information;

import com.zenvavio.transformer.dad.EnrichmentRuleSet;

public class TranslatorEnrichmentDefinition extends TranslatorRuleSetDefinition<EnrichmentRuleSet> {
    public TranslatorEnrichmentDefinition(final EnrichmentRuleSet enrichmentRuleSet) {
        super(enrichmentRuleSet);
    }
}
