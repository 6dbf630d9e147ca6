/*
 * Restricts rule set lookup to validation rule sets, so unlike the inherited lookup, a name found
 * only among enrichment rule sets resolves to null.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.util.NestedMap;

public class ValidationRuleSetReference extends RuleSetReference {
    public ValidationRuleSetReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    @Override
    public ConfigFile configFileForName() {
        ConfigFileGroup ruleSet = configFileGroupForName(getProjectGroup(), toString());
        if (ruleSet == null) { return null; }
        return ruleSet.getPropertiesFile();
    }

    /**
     * Being static, this works from a project group alone, without a reference object. It returns
     * whatever the validation branch holds under the name, cast to ConfigFileGroup, and
     * configFileForName treats a null result as not found.
     */
    public static ConfigFileGroup configFileGroupForName(ProjectGroup pg, String name) {
        NestedMap eRuleSets = pg.getBranch(GroupName.RULE_SETS.toString()).getBranch(GroupName.VALIDATION_RULE_SETS.toString());
        return (ConfigFileGroup)eRuleSets.get(name);
    }
}
