/*
 * Resolves a reference to an exposed service by name. The name selects a config file group in the
 * exposed-services branch, and that group's properties file stands for the reference.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.util.NestedMap;

/**
 * Ссылка на сервис.
 */
public class ExposedServiceReference extends SmartReference {
    public ExposedServiceReference(ConfigObject containingObject, String nameString) {
        super(containingObject, nameString);
    }

    @Override
    public ConfigFile configFileForName() {
        ConfigFileGroup s = configFileGroupForName(getProjectGroup(), toString());
        // A missing service gives null here instead of failing on getPropertiesFile.
        if (s == null)
            return null;
        return s.getPropertiesFile();
    }

    public static ConfigFileGroup configFileGroupForName(ProjectGroup project, String nameString){
        // The branch is used without a null check, so the project must have an exposed-services
        // branch; the name is a key inside it.
        NestedMap eServices = project.getBranch(GroupName.EXPOSED_SERVICES.toString());
        ConfigFileGroup s = (ConfigFileGroup) eServices.get(nameString);
        return s;
    }
}
