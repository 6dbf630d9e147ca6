/*
 * A definition-group-related reference that resolves names in the lookup tables folder, which is a
 * plain folder name rather than a key nested under functions.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;

public class LookupTableReference extends DGRelatedReference {


    public LookupTableReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    @Override
    public String getFolderName() {
        return GroupName.LOOKUP_TABLES.toString();
    }

}
