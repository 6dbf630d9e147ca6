/*
 * Resolves a simple object type converter name to its config file by joining the external object
 * functions and simple object type converters group names into a path, asking the project group
 * for the full key of the name under it, and fetching the entry.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.util.NestedMap;

public class SimpleObjectConverterInfoReference extends SmartReference {
    public SimpleObjectConverterInfoReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    @Override
    public ConfigFile configFileForName() {
        ProjectGroup pg = getProjectGroup();
        String path = NestedMap.joinKeys(GroupName.EXTERNAL_OBJECT_FUNCTIONS.toString(),
                GroupName.SIMPLE_OBJECT_TYPE_CONVERTERS.toString());
        String key   = pg.fullKey(path,toString());
        // The entry is cast to ConfigFile, so an entry of another type at this key throws
        // ClassCastException.
        return (ConfigFile)pg.get(key);
    }
}
