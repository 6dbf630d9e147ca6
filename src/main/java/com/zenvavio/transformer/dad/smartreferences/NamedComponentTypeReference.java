/*
 * A message-definition-group-related reference that resolves names in the component types folder;
 * it can be built from a name string or from the target config file.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.dad.simpletypes.Name;

public class NamedComponentTypeReference extends MDGRelatedReference {

    @Override
    public String getFolderName() {
        return GroupName.COMPONENT_TYPES.toString();
    }

    public NamedComponentTypeReference(ConfigObject owner, String nameString) {
        super(owner, nameString);
    }

    /**
     * Derives the name string from the referee file, relative to the owner, with the inherited
     * getNameStringForFile.
     */
    public NamedComponentTypeReference(ConfigObject owner, ConfigFile referee) {
        super(owner, getNameStringForFile(owner, referee));
    }

    /**
     * Static lookup with the folder fixed to component types, usable without a reference instance.
     */
    public static ConfigFile configFileForName(ConfigObject referringObject, Name reference) {
        return configFileForName(referringObject, GroupName.COMPONENT_TYPES.toString(), reference);
    }
}
