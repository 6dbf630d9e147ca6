/*
 * A DGRelatedReference whose folder is the full key the project group builds from the functions
 * and value generators group names, not a single group name.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;

public class ValueGeneratorInfoReference extends DGRelatedReference {
    public ValueGeneratorInfoReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    @Override
    public String getFolderName() {
        return getProjectGroup().fullKey(GroupName.FUNCTIONS.toString(), GroupName.VALUE_GENERATORS.toString());
    }
}
