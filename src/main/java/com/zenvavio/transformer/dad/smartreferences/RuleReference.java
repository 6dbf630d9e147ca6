/*
 * Resolves a rule name to its config file by walking the project group's rule set tree through
 * five keys: rule set, group, target kind, target name and finally the rule name. The walk runs
 * only when the reference sits inside a RulesTestDefinition, which supplies the rule set and group
 * references, the target, and the flag that chooses between enrichment and validation rule sets.
 * When any level is absent, the method returns null instead of the config file.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.dad.RulesTestDefinition;
import com.zenvavio.transformer.util.NestedMap;

public class RuleReference extends SmartReference {

    public RuleReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    @Override
    public ConfigFile configFileForName() {
        ConfigFileGroup vRuleSet, eRuleSet, mdg, typeCfg, typeNameCfg;
        // Both branches are read here, and the enrichment flag below decides which one is walked.
        NestedMap vRuleSets = getProjectGroup().getBranch(GroupName.RULE_SETS.toString()).getBranch(GroupName.VALIDATION_RULE_SETS.toString());
        NestedMap eRuleSets = getProjectGroup().getBranch(GroupName.RULE_SETS.toString()).getBranch(GroupName.ENRICHMENT_RULE_SETS.toString());
        ConfigObject containingObject = getContainingObject();
        // Any other kind of containing object cannot supply the keys, so it falls straight through
        // to null.
        if (containingObject instanceof RulesTestDefinition) {
            RulesTestDefinition rtd = (RulesTestDefinition)containingObject;
            String ruleSetName = rtd.getRuleSetReference().toString();
            String groupName = rtd.getGroupReference().toString();
            String type = null, typeName = null;
            // The first non-null target reference decides the third key: message reference, then
            // type reference, then component reference. If none is set, type and typeName stay
            // null.
            if (rtd.getTarget().getMessageReference() != null) {
                type = GroupName.MESSAGE_DEFINITIONS.toString();
                typeName = rtd.getTarget().getMessageReference().toString();
            } else if (rtd.getTarget().getTypeReference() != null) {
                type = GroupName.COMPONENT_TYPES.toString();
                typeName = rtd.getTarget().getTypeReference().toString();
            } else if (rtd.getTarget().getComponentReference() != null) {
                type = GroupName.COMPONENTS.toString();
                typeName = rtd.getTarget().getComponentReference().toString();
            }
            // Enrichment tests search the enrichment rule sets and all other tests search the
            // validation rule sets. Example: rule set R, group G, a message target M and rule X
            // are looked up as R, then G, then the message definitions group, then M, then X.
            if (rtd.getIsEnrichment()) {
                eRuleSet = (ConfigFileGroup)eRuleSets.get(ruleSetName);
                if (eRuleSet != null) {
                    mdg = (ConfigFileGroup)eRuleSet.get(groupName);
                    if (mdg != null) {
                        typeCfg = (ConfigFileGroup)mdg.get(type);
                        if (typeCfg != null) {
                            typeNameCfg = (ConfigFileGroup)typeCfg.get(typeName);
                            if (typeNameCfg != null) {
                                return (ConfigFile)typeNameCfg.get(toString());
                            }
                        }
                    }
                }

            } else {
                vRuleSet = (ConfigFileGroup)vRuleSets.get(ruleSetName);
                if (vRuleSet != null) {
                    mdg = (ConfigFileGroup)vRuleSet.get(groupName);
                    if (mdg != null) {
                        typeCfg = (ConfigFileGroup)mdg.get(type);
                        if (typeCfg != null) {
                            typeNameCfg = (ConfigFileGroup)typeCfg.get(typeName);
                            if (typeNameCfg != null) {
                                return (ConfigFile)typeNameCfg.get(toString());
                            }
                        }
                    }
                }
            }
        }
        // Reached when the owner is not a RulesTestDefinition or when any level of the chosen
        // branch lacks the key.
        return null;
    }
}
