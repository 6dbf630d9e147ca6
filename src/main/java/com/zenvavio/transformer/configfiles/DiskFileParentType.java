package com.zenvavio.transformer.configfiles;

import com.zenvavio.util.StringUtils;

/**
 * The type of parent disk path location. Used by the DiskFileLocator class.
 */
public enum DiskFileParentType
{
    ABSOLUTE("Absolute"),
    PROJECTS("Projects Directory"),
    PROJECT_ROOT("Project Root Directory"),
    PROJECT_FILE("Project File"),
    LIBRARIES("Libraries Directory"),
    BUILDS("Builds Directory"),
    MAVEN_DEPENDENCY("Maven Dependency");

    private final String typeName;
    /**
     * Old names are mapped to current values so older project files still load.
     */
    private static final String OLD_LIBRARIES_DIRECTORY = "Standard Library Directory";  // used by old projects
    private static final String PARENT_CONFIG_DIRECTORY = "Config Directory";           // used by old projects

    DiskFileParentType(String name)
    {
        typeName = name;
    }

    @Override
    public String toString()
    {
        return typeName;
    }

    public static DiskFileParentType forName(String typeName)
    {
        if (StringUtils.isBlank(typeName))
        {
            return null;
        }
        // loop through the values looking for the matching name
        for (DiskFileParentType type : DiskFileParentType.values())
        {
            if (typeName.equals(type.toString()))
            {
                return type;
            }
        }
        // See if it is in the old format
        if (typeName.equals(PARENT_CONFIG_DIRECTORY))
        {
            return LIBRARIES;
        }
        if (typeName.equals(OLD_LIBRARIES_DIRECTORY))
        {
            return LIBRARIES;
        }
        // no match
        return null;
    }
}
