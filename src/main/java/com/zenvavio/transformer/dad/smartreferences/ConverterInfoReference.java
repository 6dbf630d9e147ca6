/*
 * Resolves a reference to a converter, defined on the MDGRelatedReference base, by naming the
 * converters folder inside the functions group.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.util.NestedMap;

/**
 * Ссылка на конвертер.
 */
public class ConverterInfoReference extends MDGRelatedReference {
    public ConverterInfoReference(ConfigObject containingObject, String nameString) {
        super(containingObject, nameString);
    }

    @Override
    public String getFolderName() {
        // Built with NestedMap.joinKeys rather than the project group's fullKey, so no project
        // group is needed to compute this folder.
        return NestedMap.joinKeys(GroupName.FUNCTIONS.toString(), GroupName.CONVERTERS.toString());
    }
}
