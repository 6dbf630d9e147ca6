/*
 * Resolves a parent type to a base directory path for disk file locators. getParentPath clears the
 * stored message and then switches on the type. It returns a path, or null where there is no
 * parent or a required project or setting is missing, and it records any problem in errorMessage.
 * Callers read that problem afterwards through getValidationMessage. The static helpers look in
 * the user preferences first and fall back to defaults under the user's home directory or the
 * installation directory.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.environment.TraceEnv;
import com.zenvavio.preferences.TracePreferences;
import com.zenvavio.transformer.InstallationDirectory;

import java.io.File;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translate a parentType back into an absolute path.
 */
public class DiskFileLocatorParent
{
    private final static Logger LOGGER = LoggerFactory.getLogger(DiskFileLocatorParent.class);

    private static final String PROJECT_NOT_SET_ERROR = "The Project has not been set.";
    private static final String PATH_LIBRARIES_DIRECTORY = "libraries";

    private Project project;
    private String errorMessage;

    public DiskFileLocatorParent(Project p)
    {
        project = p;
        errorMessage = null;
    }

    public void setProject(Project p)
    {
        project = p;
    }

    /**
     * Because errorMessage is cleared on entry, getValidationMessage reflects only the most recent
     * call. A path can still be returned while a "does not exist" message is recorded, so a
     * non-null result does not prove the directory exists.
     */
    public String getParentPath(DiskFileParentType type)
    {
        errorMessage = null;
        if (type == null)
        {
            errorMessage = "Parent type cannot be null.";
            return null;
        }

        switch (type)
        {
            case ABSOLUTE:
            case MAVEN_DEPENDENCY:
                // no parent to return
                return null;

            case PROJECTS:
                String pd = getProjectsDirectory();
                validateLocation(pd, "Projects Directory does not exist: ");
                return pd;

            case PROJECT_FILE:
                if (project == null)
                {
                    errorMessage = PROJECT_NOT_SET_ERROR;
                }
                else
                {
                    PhysicalFile pFile = project.getPropertiesFileContainer();
                    if (pFile == null)
                    {
                        errorMessage = "The project does not have a project file.";
                    }
                    else
                    {
                        // A relative project file name is resolved against the process working
                        // directory, and its parent folder is returned. For example, "proj/a.xml"
                        // resolves to the working directory plus "/proj".
                        File f = new File(pFile.getFileName());
                        if (!f.isAbsolute())
                        {
                            f = f.getAbsoluteFile();
                        }
                        return f.getParentFile().getAbsolutePath();
                    }
                }
                break;

            case LIBRARIES:
                // Look in the preferences first, then the installation's libraries directory
                TracePreferences pref = TraceEnv.get(TracePreferences.class);
                if (pref != null)
                {
                    // The empty-string default means an unset preference counts the same as a
                    // blank one and falls through to the installation default.
                    String userPref = pref.getStringPref("libraries_directory", "");
                    if (userPref.length() != 0)
                    {
                        validateLocation(userPref, "Libraries Directory does not exist: ");
                        return userPref;
                    }
                }
                String standardLibDir = getDefaultLibrariesDirectory();
                if (standardLibDir == null)
                {
                    errorMessage = "No install directory for Libraries default.";
                }
                // When the installation root is unknown, standardLibDir is null and
                // validateLocation replaces the message above with its "location has not been
                // specified" text; null is then returned.
                validateLocation(standardLibDir, "Default Libraries Directory does not exist: ");
                return standardLibDir;

            case BUILDS:
                if (project == null)
                {
                    errorMessage = PROJECT_NOT_SET_ERROR;
                }
                else
                {
                    String path = getBuildsDirectory();
                    validateLocation(path, "Builds Directory does not exist: ");
                    return path;
                }
                break;

            case PROJECT_ROOT:
                if (project == null)
                {
                    errorMessage = PROJECT_NOT_SET_ERROR;
                }
                else
                {
                    return project.getProperties().getRootDirectoryPath();
                }
                break;

            default:
                errorMessage = MessageFormat.format("Unknown parent type, ''{0}''", type);
                break;
        }
        return null;
    }

    /**
     * Only ever sets errorMessage and never clears it, so a failure earlier in the same
     * getParentPath call is kept unless a later check overwrites it.
     */
    private void validateLocation(String location, String errorMsg)
    {
        if (location == null)
        {
            errorMessage = errorMsg + " location has not been specified.";
        }
        else
        {
            File f = new File(location);
            if (!f.exists())
            {
                errorMessage = errorMsg + " " + location;
            }
        }
    }

    public String getValidationMessage()
    {
        return errorMessage;
    }


    public static String getProjectsDirectory()
    {
        // Look in the preferences first
        TracePreferences pref = TraceEnv.get(TracePreferences.class);

        // When no preferences object is available, or the key is unset, the default projects
        // directory is used.
        return pref != null ? pref.getStringPref("projects_directory", getDefaultProjectsDirectory())
                : getDefaultProjectsDirectory();
    }

    public static String getBuildsDirectory()
    {
        // Look in the preferences first
        TracePreferences pref = TraceEnv.get(TracePreferences.class);

        // Has no default, so this is null when the preference is unset; the BUILDS case then
        // records the "not specified" message.
        return pref != null ? pref.getStringPref("builds_directory", null) : null;
    }

    public static String getDefaultProjectsDirectory()
    {
        File userHomeDir = new File(System.getProperty("user.home"));
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("getDefaultProjectsDirectory");
        }
        File f = new File(userHomeDir, "translator");
        // The directory is created only in GUI mode. Its absolute path is returned whether or not
        // it exists.
        if (!f.exists() && TransformerEnv.isGUI() && !f.mkdir())
        {
            LOGGER.warn("The projects directory does not exist and was not able to be created in '{}'.", f.getAbsolutePath()
            );
        }
        return f.getAbsolutePath();
    }

    public static String getDefaultLibrariesDirectory()
    {
        // Returns null when no installation root can be determined.
        File f = InstallationDirectory.getRoot();
        if (f != null)
        {
            f = new File(f, PATH_LIBRARIES_DIRECTORY);
            return f.getAbsolutePath();
        }
        return null;
    }
}
