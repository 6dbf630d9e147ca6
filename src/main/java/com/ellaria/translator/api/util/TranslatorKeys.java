/*
 * Holds the key lookup tables and service operations for one Project, built eagerly by
 * TranslatorKeyUtils in the constructor and exposed through getters. The getters return the stored
 * maps and list as built, without copying.
 */
package com.ellaria.translator.api.util;

import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.dad.ExposedServiceOperation;

import java.util.List;
import java.util.Map;

public class TranslatorKeys {
    /**
     * Each key maps to the path of the single config file that defines it.
     */
    private final Map<String, String> messageKeyMap;
    private final Map<String, String> conditionKeyMap;
    private final Map<String, String> mappingKeyMap;

    /**
     * Each rule-set key maps to the paths of every rule set listing it.
     */
    private final Map<String, List<String>> validationRuleSetKeyMap;
    private final Map<String, List<String>> enrichmentRuleSetKeyMap;
    private final List<ExposedServiceOperation> serviceOperationsList;


    /**
     * The message, condition and mapping maps are built in that order. The first of them with a
     * repeated key throws, so the later tables are never built and no instance is created. The
     * rule-set and service lookups can still fail unchecked if a config file cannot be loaded.
     */
    public TranslatorKeys(Project project) throws KeysDuplicateException {
        this.messageKeyMap = TranslatorKeyUtils.getMessageKeyMap(project);
        this.conditionKeyMap = TranslatorKeyUtils.getConditionKeyMap(project);
        this.mappingKeyMap = TranslatorKeyUtils.getMappingKeyMap(project);
        this.validationRuleSetKeyMap = TranslatorKeyUtils.getValidationRuleSetKeyMap(project);
        this.enrichmentRuleSetKeyMap = TranslatorKeyUtils.getEnrichmentRuleSetKeyMap(project);
        this.serviceOperationsList = TranslatorKeyUtils.getExposedServiceOperations(project);
    }

    public Map<String, String> getMessageKeyMap() {
        return messageKeyMap;
    }

    public Map<String, String> getConditionKeyMap() {
        return conditionKeyMap;
    }

    public Map<String, String> getMappingKeyMap() {
        return mappingKeyMap;
    }

    public Map<String, List<String>> getValidationRuleSetKeyMap() {
        return validationRuleSetKeyMap;
    }

    public Map<String, List<String>> getEnrichmentRuleSetKeyMap() {
        return enrichmentRuleSetKeyMap;
    }

    public List<ExposedServiceOperation> getServiceOperationsList() {
        return serviceOperationsList;
    }
}
