/*
 * Resolves a rule set name to the properties file of its rule set group, first in the validation
 * rule sets and then in the enrichment rule sets, returning null if neither holds the name.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.util.NestedMap;

public class RuleSetReference extends SmartReference {
    public RuleSetReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    @Override
    public ConfigFile configFileForName() {
        NestedMap eRuleSets = getProjectGroup().getBranch(GroupName.RULE_SETS).getBranch(GroupName.VALIDATION_RULE_SETS);
        ConfigFileGroup ruleSet = (ConfigFileGroup)eRuleSets.get(toString());
        // A name present in both branches resolves to the validation rule set, because the
        // enrichment branch is only consulted after this miss.
        if (ruleSet == null) {
            eRuleSets = getProjectGroup().getBranch(GroupName.RULE_SETS).getBranch(GroupName.ENRICHMENT_RULE_SETS);
            ruleSet = (ConfigFileGroup) eRuleSets.get(toString());
            if (ruleSet == null) { return null; }
        }
        return ruleSet.getPropertiesFile();
   }

    /**
     * Gives the relative name of whatever file getConfigFile returns for this reference.
     */
    public String nameForConfigFile() {
        return getConfigFile().getRelativeName();
    }
}
