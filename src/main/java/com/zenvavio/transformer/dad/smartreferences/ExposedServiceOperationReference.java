/*
 * Resolves a reference to an operation of an exposed service. The service comes from the object
 * that holds the reference, so the same operation name can exist under different services.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.dad.ServiceRelated;
import com.zenvavio.transformer.util.NestedMap;

/**
 * Ссылка на операцию внешнего сервиса.
 */
public class ExposedServiceOperationReference extends SmartReference {
    public ExposedServiceOperationReference(ConfigObject containingObject, String nameString) {
        super(containingObject, nameString);
    }

    @Override
    public ConfigFile configFileForName() {
        ProjectGroup pg = getProjectGroup();
        ConfigObject co = getContainingObject();
        // Only a container that implements ServiceRelated says which service to search; any other
        // container gives null.
        if (co instanceof ServiceRelated) {
            String serviceFileName = ((ServiceRelated)co).getServiceReference().toString();
            // For service S and operation name O, the folder key joins the exposed-services group
            // name with S, and fullKey then adds O.
            String key = NestedMap.joinKeys(GroupName.EXPOSED_SERVICES.toString(), serviceFileName);
            key = pg.fullKey(key, toString());
            return (ConfigFile) pg.get(key);
        }
        return null;
    }
}
