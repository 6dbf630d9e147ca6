/*
 * Resolves a reference to an action definition by naming the folder that holds actions, inside the
 * functions group of the project.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;

/**
 * Ссылка на объект DADL.ActionInfo.
 */
public class ActionInfoReference extends DGRelatedReference {
    public ActionInfoReference(ConfigObject containingObject, String nameString) {
        super(containingObject, nameString);
    }

    @Override
    public String getFolderName() {
        // The folder key is built by the project group's fullKey from the functions group and its
        // actions subgroup, so a project group must be present.
        return getProjectGroup().fullKey(GroupName.FUNCTIONS.toString(), GroupName.ACTIONS.toString());
    }
}
