/*
 * Resolves a reference to an enrichment rule set. The name selects a config file group under rule
 * sets and then enrichment rule sets, and that group's properties file stands for the reference.
 * The static lookup also serves callers that have only a project and a name.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.util.NestedMap;

/**
 * Ссылка на набор правил обогащения.
 */
public class EnrichmentRuleSetReference extends RuleSetReference {
    public EnrichmentRuleSetReference(ConfigObject containingObject, String nameString) {
        super(containingObject, nameString);
    }

    @Override
    public ConfigFile configFileForName() {
        ConfigFileGroup rs = configFileGroupForName(getProjectGroup(), toString());
        // A missing rule set gives null here instead of failing on getPropertiesFile.
        if (rs == null)
            return null;
        return rs.getPropertiesFile();
    }

    public static ConfigFileGroup configFileGroupForName(ProjectGroup project, String nameString) {
        // Walks two nested branches in turn without null checks, so both branches must exist in
        // the project.
        NestedMap ruleSets = project.getBranch(GroupName.RULE_SETS.toString());
        NestedMap eRuleSets = ruleSets.getBranch(GroupName.ENRICHMENT_RULE_SETS.toString());
        // The name is a key within the enrichment branch only, not a full project key.
        ConfigFileGroup rs = (ConfigFileGroup) eRuleSets.get(nameString);
        return rs;
    }
}
