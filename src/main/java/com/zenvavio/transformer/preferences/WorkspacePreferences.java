package com.zenvavio.transformer.preferences;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.DiskFileLocator;
import com.zenvavio.transformer.configfiles.PhysicalContainer;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.dad.Property;

import java.io.File;

/**
 * Define the preferences archetype in terms of the preferences backing file on disk<p>
 * The Transformer interpretation is that the preferences backing file has the same basename
 * as the project file, and this is located in the same directory as that project file,
 * or failing that in the project's build directory.
 */
public class WorkspacePreferences extends FileBackedPreferences
{
    public static final String WORKSPACE_EXTENSION = ".tpw";
    private static final String ROOT_ELEMENT_NAME = "ProjectWorkspace";

    /**
     * The user is not allowed to name the root element, so this is the get which provides it for
     * the superclass methods
     * @return the name of the root element of the xml file for this type
     */
    @Override
    protected String getRootElementName()
    {
        return ROOT_ELEMENT_NAME;
    }

    /**
     * Create a common implementation of the project workspace preferences, forcing the
     * implementation to be absolutely the same.
     * <p>
     * @param   projectFile - the project file which must have a directory inside which to place the workspace file
     * @return  the new, loaded instance
     */
    public static WorkspacePreferences createWorkSpacePreferences(ConfigFile projectFile)
    {
        File file = null;
        if (projectFile != null && projectFile.getContainer() != null)
        {
            PhysicalContainer pFile = projectFile.getContainer();
            String pName = pFile.getFileName();

            StringBuilder sb = new StringBuilder(pName.length());
            // The extension is replaced by the workspace extension, e.g. "a/proj.tpx" becomes
            // "a/proj.tpw"; a name with no dot makes lastIndexOf return -1 and substring throw.
            sb.append(pName.substring(0, pName.lastIndexOf(".")));
            sb.append(WORKSPACE_EXTENSION);
            file = new File(sb.toString());

            // if the workspace was not relative to the project
            // workspace files are usually located in the build directory
            // this is checked for.
            String prefsFilename = file.getName();
            String buildDir = null;
            // Getting the project from the config file assumes that project and its properties are
            // non-null.
            Property p = projectFile.getProject().getProperties().getProjectProperty("buildDirectory");
            if (p != null)
            {
                // The build directory property value is cast to DiskFileLocator; any other value
                // type throws ClassCastException.
                buildDir = ((DiskFileLocator)p.getValue()).getAbsolutePath();
            }

            // The build directory is tried only when no file exists next to the project file, and
            // then by base name alone.
            if (!file.isFile() && buildDir != null)
            {
                file = new File(buildDir, prefsFilename);
            }
        }
        // With no project file or container, the file is null and the preferences are built and
        // loaded with a null backing file.
        WorkspacePreferences prefs = new WorkspacePreferences(file);
        prefs.load();
        return prefs;
    }

    /**
     * Instances are only made through createWorkSpacePreferences() or load()
     */
    private WorkspacePreferences(File backingFile)
    {
        super("Workspace", backingFile);
    }

    public static WorkspacePreferences load(Project p)
    {
        // A null project yields null rather than preferences.
        if (p!=null)
        {
            return createWorkSpacePreferences(p.getProjectFile());
        }
        return null;
    }
}
