/*
 * A definition-group-related reference that resolves names in the named condition definitions
 * folder, a plain folder name.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;

public class NamedConditionDefinitionReference extends DGRelatedReference {

    public NamedConditionDefinitionReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    @Override
    public String getFolderName() {
        return GroupName.NAMED_CONDITION_DEFINITIONS.toString();
    }

}
