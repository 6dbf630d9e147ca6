/*
 * A definition-group-related reference whose folder is the mapping-testers key nested under
 * functions, built with the project group's fullKey.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;

public class MappingTesterInfoReference extends DGRelatedReference {

    public MappingTesterInfoReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }


    @Override
    public String getFolderName() {
        return getProjectGroup().fullKey(GroupName.FUNCTIONS.toString(), GroupName.MAPPING_TESTERS.toString());
    }

}
