/*
 * A message-definition-group-related reference that resolves names in the components folder, a
 * plain folder name.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;

public class NamedComponentReference extends MDGRelatedReference {


    @Override
    public String getFolderName() {
        return GroupName.COMPONENTS.toString();
    }
    public NamedComponentReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }
}
