/*
 * Resolves a reference to a class importer definition by name to a config file under the
 * class-importers folder, which sits inside external-object functions in the project group.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.util.NestedMap;

/**
 * Ссылка на класс DADL.ClassImporterInfo.
 */
public class ClassImporterInfoReference extends SmartReference {
    public ClassImporterInfoReference(ConfigObject containingObject, String nameString) {
        super(containingObject, nameString);
    }

    @Override
    public ConfigFile configFileForName() {
        ProjectGroup pg = getProjectGroup();
        // The two group names are joined into one nested folder key before the reference name is
        // added.
        String folderName = NestedMap.joinKeys(GroupName.EXTERNAL_OBJECT_FUNCTIONS.toString(),
                GroupName.CLASS_IMPORTERS.toString());
        // The project group is used without a null check, so it must be present; the entry found
        // is cast to ConfigFile.
        String key = pg.fullKey(folderName, toString());
        return (ConfigFile) pg.get(key);
    }

}
