/*
 * Resolves a service performer name to its config file by joining the service functions and
 * service performers group names into a path, asking the project group for the full key of the
 * name under that path, and fetching the entry.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.util.NestedMap;

public class ServicePerformerInfoReference extends SmartReference {
    public ServicePerformerInfoReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    @Override
    public ConfigFile configFileForName() {
        ProjectGroup pg = getProjectGroup();
        String path = NestedMap.joinKeys(GroupName.SERVICE_FUNCTIONS.toString(),
                GroupName.SERVICE_PERFORMERS.toString());
        String key   = pg.fullKey(path,toString());
        // The entry is cast to ConfigFile, so an entry of another type at this key throws
        // ClassCastException.
        return (ConfigFile)pg.get(key);
    }
}
