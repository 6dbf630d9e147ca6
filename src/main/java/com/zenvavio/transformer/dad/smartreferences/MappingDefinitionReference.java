/*
 * A definition-group-related reference that resolves names in the mapping definitions folder, a
 * plain top-level folder name.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;

public class MappingDefinitionReference extends DGRelatedReference {

    public MappingDefinitionReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    @Override
    public String getFolderName() {
        return GroupName.MAPPING_DEFINITIONS.toString();
    }
}
