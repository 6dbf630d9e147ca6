/*
 * Resolves a reference to an external object manager definition by name to a config file in the
 * external-object-manager-definitions folder of the project group.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.util.NestedMap;

public class ExternalObjectManagerDefinitionReference extends SmartReference {
    public ExternalObjectManagerDefinitionReference(ConfigObject containingObject, String nameString) {
        super(containingObject, nameString);
    }

    @Override
    public ConfigFile configFileForName() {
        ProjectGroup pg = getProjectGroup();
        // With one argument the folder is a single group, not a nested pair as in the other
        // external-object references.
        String folderName = NestedMap.joinKeys(GroupName.EXTERNAL_OBJECT_MANAGER_DEFINITIONS.toString());
        String key = pg.fullKey(folderName, toString());
        return (ConfigFile) pg.get(key);
    }

}
