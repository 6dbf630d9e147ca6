/*
 * Resolves a reference to a service tester definition by name to a config file under the
 * service-testers folder, which sits inside the service-functions group.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.util.NestedMap;

public class ExposedServiceTesterInfoReference extends SmartReference {
    public ExposedServiceTesterInfoReference(ConfigObject containingObject, String nameString) {
        super(containingObject, nameString);
    }

    @Override
    public ConfigFile configFileForName() {
        ProjectGroup pg = getProjectGroup();
        // The two group names form one nested folder key, to which the reference text is added
        // through fullKey.
        String folderName = NestedMap.joinKeys(GroupName.SERVICE_FUNCTIONS.toString(),
                        GroupName.SERVICE_TESTERS.toString());
        String key = pg.fullKey(folderName, toString());
        return (ConfigFile) pg.get(key);
    }

}
