package com.zenvavio.transformer.plugin;

import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RootContainerDefinition;
import com.zenvavio.transformer.configfiles.RootContainerDefinitionOpener;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.TransformerProjectManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Specialised TransformerProjectManager subclass that works on files directly, rather than containers. Each project
 * file is copied before it is opened, and the copy is deleted when the project is closed.
 */
public class FileBasedProjectManager extends TransformerProjectManager
{
    private final DataSourcesFactory  _dsFactory;
    /**
     * Maps each open project to its copy, so the copy can be deleted on close.
     */
    private final Map<Project, String> _projMap = new HashMap<>();
    private String                    _workingDirectory;
    private static final AtomicInteger _counter = new AtomicInteger(1);

    public FileBasedProjectManager()
    {
        this(null);
    }

    /**
     * Optional factory for data sources. This allows users to control their access to data sources at a project level.
     * If not specified, no data sources are ever provided to projects.
     * 
     * @param dsFactory
     *            the factory for data sources, or null.
     */
    public FileBasedProjectManager(DataSourcesFactory dsFactory)
    {
        _dsFactory = dsFactory;
    }

    public void setWorkingDirectory(String directoryLocation)
    {
        _workingDirectory = directoryLocation;
    }

    @Override
    protected Project openProject(String location) throws ConfigFileStructureException
    {
        // The original file is never opened directly; only its copy is, and that copy is what gets
        // deleted on close.
        final String newLocation = getCopyLocation(location);
        TransformerEnv.copyFile(location, newLocation);
        final IRootContainerProvider containerProvider = getRootContainerProvider();
        final Project p = new Project(location, newLocation, containerProvider, null);
        if (_dsFactory != null)
        {
            p.setDataSources(_dsFactory.getDataSources(p));
        }
        // If open throws, the copy has already been made but is not recorded in _projMap, so it is
        // not deleted.
        p.open();
        _projMap.put(p, newLocation);
        return p;
    }

    private IRootContainerProvider getRootContainerProvider()
    {
        return (String libraryName, String containerId, LibraryProlog requiredProlog) -> {
                // The container ID is taken as a path, and the required prolog is not used.
                final RootContainerDefinition rcd = RootContainerDefinition.makeRootContainerDefinitionForPath(containerId);
                return new RootContainerDefinitionOpener(libraryName, rcd);
            };
    }

    /**
     * @see com.zenvavio.transformer.configfiles.TransformerProjectManager#closeCachedProject(com.zenvavio.transformer.configfiles.Project)
     */
    @Override
    protected void closeCachedProject(Project project)
    {
        super.closeCachedProject(project);
        final String location = _projMap.get(project);
        // Assumes this manager opened the project; for an unknown project the location is null.
        TransformerEnv.deleteFile(location);
        _projMap.remove(project);
    }

    private String getCopyLocation(String origLocation)
    {
        final String newLocation;
        if (_workingDirectory != null)
        {
            // The counter is static, so names stay unique across instances.
            newLocation = _workingDirectory + File.separator + "File" + _counter.getAndIncrement() + ".jar";
        }
        else
        {
            // Example: /a/p.jar becomes /a/p$tmp.jar. The last dot may fall in a directory name
            // when the file name has none.
            final int index = origLocation.lastIndexOf(".");
            if (index == -1)
            {
                newLocation = origLocation + "$tmp";
            }
            else
            {
                newLocation = origLocation.substring(0, index) + "$tmp" + origLocation.substring(index);
            }
        }
        return newLocation;
    }
}
