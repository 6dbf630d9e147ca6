/*
 * Resolves a reference to a decider definition by naming the folder that holds deciders, inside
 * the functions group.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;

/**
 * Ссылка на объект DADL.DeciderInfo.
 */
public class DeciderInfoReference extends DGRelatedReference {
    public DeciderInfoReference(ConfigObject containingObject, String nameString) {
        super(containingObject, nameString);
    }

    @Override
    public String getFolderName() {
        // Uses the project group's fullKey, so a project group must be present when the folder is
        // asked for.
        return getProjectGroup().fullKey(GroupName.FUNCTIONS.toString(), GroupName.DECIDERS.toString());
    }
}
