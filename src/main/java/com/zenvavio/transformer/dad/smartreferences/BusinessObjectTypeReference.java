/*
 * Resolves a reference to a business object type by its name in the project's
 * business-object-types group. The config file is found through a full key in the project group.
 * The object itself comes from the BusinessObjectTypes group. The name AnySimple is reported as a
 * null reference and is skipped during name resolution.
 */
package com.zenvavio.transformer.dad.smartreferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;

/**
 * Ссылка на бизнес-объект из группы объектов BusinessObjectTypes.
 */
public class BusinessObjectTypeReference extends SmartReference {
    @Override
    public ConfigFile configFileForName() {
        ProjectGroup pg = getProjectGroup();
        // With no project group there is nowhere to look, so null is returned.
        if (pg != null) {
            String key = pg.fullKey(GroupName.BUSINESS_OBJECT_TYPES.toString(), toString());
            return (ConfigFile) pg.get(key);
        }
        return null;
    }

    /**
     * Expects getConfigFile to return a file, since its relative name is read directly.
     */
    public String nameForConfigFile() {
        return getConfigFile().getRelativeName();
    }

    public BusinessObjectTypeReference(ConfigObject containingObject, String nameString) {
        super(containingObject, nameString);
    }

    @Override
    public ConfigObject getObject() {
        ProjectGroup pg = getProjectGroup();
        if (pg == null)
            return null;

        // The entry stored under the business-object-types key is cast to BusinessObjectTypes,
        // which finds the type by this reference's text.
        BusinessObjectTypes bots = (BusinessObjectTypes) pg.get(GroupName.BUSINESS_OBJECT_TYPES.toString());
        return bots.getBOTForName(toString());
    }

    @Override
    public int getState() {
        // AnySimple gets NULL_REFERENCE instead of the inherited state, and resolveName below
        // leaves it unresolved to match.
        if (toString().equals("AnySimple"))
            return NULL_REFERENCE;
        return super.getState();
    }

    @Override
    public void resolveName() {
        if (toString().equals("AnySimple"))
            return;
        super.resolveName();
    }
}
