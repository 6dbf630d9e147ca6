/*
 * A group reference typed to MappingDefinitionGroup; getGroupPropertiesClass returns that class at
 * run time, because the generic type argument alone is erased.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupReference;
import com.zenvavio.transformer.dad.MappingDefinitionGroup;

public class MappingDefinitionGroupReference extends GroupReference<MappingDefinitionGroup> {

    public MappingDefinitionGroupReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    @Override
    public Class<MappingDefinitionGroup> getGroupPropertiesClass() {
        return MappingDefinitionGroup.class;
    }

}
