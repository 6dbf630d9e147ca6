/*
 * Lists the three kinds of definition that the XML mappers look up, each with the text used in
 * configuration and messages and the group folder that holds its definitions.
 */
package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.configfiles.GroupName;

public enum DefinitionKind {
    MessageDefinition("Message Definition", GroupName.MESSAGE_DEFINITIONS),
    Component("Component", GroupName.COMPONENTS),
    ComponentType("Component Type", GroupName.COMPONENT_TYPES);

    private String _traString;
    private GroupName _folderName;
    DefinitionKind(String traString, GroupName folderName) {
        _traString = traString;
        _folderName = folderName;
    }

    /**
     * A linear, case-sensitive match on that text; unknown or null text gives null.
     */
    public static DefinitionKind valueForString(String s) {
        for (DefinitionKind dk : values()) {
            if (dk._traString.equals(s)) {
                return dk;
            }
        }
        return null;
    }

    public String toString() {
        return _traString;
    }

    public String getFolderName() {
        return _folderName.toString();
    }
}
