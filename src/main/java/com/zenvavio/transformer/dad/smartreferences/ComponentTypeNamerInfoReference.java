/*
 * Resolves a reference to a component type namer definition by name to a config file under the
 * component-type-namers folder, which sits inside external-object functions.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.util.NestedMap;

/**
 * Ссылка на DADL.ComponentTypeNamerInfo
 */
public class ComponentTypeNamerInfoReference extends SmartReference {
    public ComponentTypeNamerInfoReference(ConfigObject containingObject, String nameString) {
        super(containingObject, nameString);
    }

    @Override
    public ConfigFile configFileForName() {
        ProjectGroup pg = getProjectGroup();
        // Joins the two group names into one nested folder key, to which the reference text is
        // then added.
        String folderName = NestedMap.joinKeys(GroupName.EXTERNAL_OBJECT_FUNCTIONS.toString(),
                GroupName.COMPONENT_TYPE_NAMERS.toString());
        // The project group is used without a null check, so it must exist when this runs.
        String key = pg.fullKey(folderName, toString());
        return (ConfigFile) pg.get(key);
    }
}
