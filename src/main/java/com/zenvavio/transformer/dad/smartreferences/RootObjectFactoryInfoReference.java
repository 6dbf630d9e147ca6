/*
 * Resolves a root object factory name to its config file by building a nested key from the
 * external object functions and root object factories group names, then looking the reference's
 * own name up under that key in the project group.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.util.NestedMap;

public class RootObjectFactoryInfoReference extends SmartReference {
    public RootObjectFactoryInfoReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    @Override
    public ConfigFile configFileForName() {
        ProjectGroup pg = getProjectGroup();
        String path = NestedMap.joinKeys(GroupName.EXTERNAL_OBJECT_FUNCTIONS.toString(),
                GroupName.ROOT_OBJECT_FACTORIES.toString());
        String key   = pg.fullKey(path,toString());
        // The cast assumes the entry at this key is a ConfigFile; any other entry type fails with
        // ClassCastException.
        return (ConfigFile)pg.get(key);
    }
}
