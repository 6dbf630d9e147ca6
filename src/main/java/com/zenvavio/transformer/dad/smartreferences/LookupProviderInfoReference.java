/*
 * A definition-group-related reference whose target folder is the lookup-map-providers key nested
 * under functions, built with the project group's fullKey.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;

public class LookupProviderInfoReference extends DGRelatedReference {

    @Override
    public String getFolderName() {
        return getProjectGroup().fullKey(GroupName.FUNCTIONS.toString(), GroupName.LOOKUP_MAP_PROVIDERS.toString());
    }

    public LookupProviderInfoReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }


}
