package com.zenvavio.transformer.plugin;

import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.zenvavio.transformer.configfiles.ArchiveFile;
import com.zenvavio.transformer.configfiles.ConfigFileIOException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.FileStatus;
import com.zenvavio.transformer.configfiles.IRootContainerOpener;
import com.zenvavio.transformer.configfiles.MissingRootContainer;
import com.zenvavio.transformer.configfiles.MultiFileContainer;
import com.zenvavio.transformer.configfiles.NoSuchProjectException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.ProjectKeyAndVersionUtils;
import com.zenvavio.transformer.configfiles.PrologAwareRootContainerOpener;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.TransformerProjectManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <tt>DeployDirectoryProjectManager</tt> provides access to transformer project files and their dependencies. It
 * retrieves the artefacts from a 'deploy directory', but copies them into the transformer's working directory before
 * opening them.<br>
 * <br>
 * A project is requested by its key. All jar files named by the file name derived from that key, alone or followed by
 * a version, are candidates, and the most recent of them is chosen for use.<br>
 * <br>
 * Dependency containers are looked up in the deploy directory by their container ID. A <code>.</code> in the ID is
 * treated as <code>/</code> unless the subsequent character is a digit, e.g. <code>com.acme.main.7.0.1.243</code> maps
 * to <code>com/acme/main/7.0.1.243.jar</code>.
 */
public class DeployDirectoryProjectManager extends TransformerProjectManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DeployDirectoryProjectManager.class);

    /**
     * The suffix for a jar file
     */
    public static final String DOT_JAR = ".jar";

    /**
     * The directory files are deployed to the file system in, and from which transformer will copy them into the
     * working directory.
     */
    private final File _deployDirectory;

    /**
     * The working directory used by the transformer
     */
    private final File _workingDirectory;

    /**
     * A thread-safe numbered mechanism for creating unique, meaningful file names in the working directory
     */
    private static final AtomicInteger _fileCounter = new AtomicInteger(1);

    /**
     * Optional factory for data sources. This allows users to control their access to data sources at a project level.
     * If not specified, no data sources are ever provided to projects.
     */
    private final DataSourcesFactory _dsFactory;

    private PluggableLookupTableProviderFactory _lookupProviderFactory;
    private PluggableConstantProviderFactory    _constantProviderFactory;

    /**
     * A transient holding store of the file names created in the working directory for each project <key>. All such
     * files are deleted when a <key> is closed.
     */
    private Map<String, List<String>> _copiedFileNamesMap = new HashMap<>();

    /**
     * Creates a new <tt>DeployDirectoryProjectManager</tt> which gets deployed artefacts from deployDirectory, and
     * copies them to workingDirectory. The deploy directory MUST exist, and be a directory. If the working directory
     * exists, it must be a directory.
     * 
     * @param deployDirectory
     *            The location from which to deploy artefacts.
     * @param workingDirectory
     *            The location to copy artefacts to.
     */
    public DeployDirectoryProjectManager(File deployDirectory, File workingDirectory)
    {
        this(deployDirectory, workingDirectory, null);
    }

    /**
     * Creates a new <tt>DeployDirectoryProjectManager</tt> which gets deployed artefacts from deployDirectory, and
     * copies them to workingDirectory. The deploy directory MUST exist, and be a directory. If the working directory
     * exists, it must be a directory.
     * 
     * @param deployDirectory
     *            The location from which to deploy artefacts.
     * @param workingDirectory
     *            The location to copy artefacts to.
     * @param dsFactory
     *            Optional factory for data sources. This allows users to control their access to data sources at a
     *            project level.
     */
    public DeployDirectoryProjectManager(File deployDirectory, File workingDirectory, DataSourcesFactory dsFactory)
    {
        _deployDirectory = deployDirectory;
        _workingDirectory = workingDirectory;
        _dsFactory = dsFactory;

        // The same factory object serves as both lookup and constant provider factory until either
        // setter replaces it; it is built before the checks below, so a null deployDirectory fails
        // here with a NullPointerException rather than an IllegalArgumentException.
        final FileBasedPluggableValuesFactory fbpvf = new FileBasedPluggableValuesFactory(deployDirectory.getAbsolutePath());
        _lookupProviderFactory = fbpvf;
        _constantProviderFactory = fbpvf;

        // An empty path is rejected first, since an empty File would otherwise resolve against the
        // current directory in the checks that follow.
        if (deployDirectory.toString().isEmpty())
            throw new IllegalArgumentException("Deploy directory must be specified");
        if (!_deployDirectory.exists())
            throw new IllegalArgumentException("Deploy directory does not exist: " + deployDirectory.getAbsolutePath());
        if (!_deployDirectory.isDirectory())
            throw new IllegalArgumentException("Deploy directory is not a directory: " + deployDirectory.getAbsolutePath());

        // A missing working directory is accepted; only an existing non-directory is rejected.
        if (_workingDirectory.exists() && !_workingDirectory.isDirectory())
            throw new IllegalArgumentException("Working directory is not a directory: " + workingDirectory.getAbsolutePath());
    }

    public void setPluggableLookupTableProviderFactory(PluggableLookupTableProviderFactory plp)
    {
        _lookupProviderFactory = plp;
    }

    public void setEnvironmentConstantProviderFactory(PluggableConstantProviderFactory ecp)
    {
        _constantProviderFactory = ecp;
    }

    /**
     * Obtain an open project object for the given <tt>projectKey</tt>. All deployed jar files named by the file name
     * derived from the key, alone or followed by a version, are candidates; if there is more than one, the most recent
     * version is chosen.
     * If opening fails, the files copied for the project are deleted.
     * 
     * @throws NoSuchProjectException
     *             when no project exists matching <tt>projectKey</tt>.
     * @throws IllegalArgumentException
     *             if the project key has a syntax error.
     * @throws IllegalStateException
     *             if a matching deployed project file was found but has a version string that cannot be recognised.
     * @see TransformerProjectManager#openProject(String)
     */
    @Override
    protected Project openProject(String projectKey) throws ConfigFileStructureException, NoSuchProjectException
    {
        checkKeySyntax(projectKey);

        // Null means the directory could not be listed, while an empty array means nothing
        // matched; both end as NoSuchProjectException.
        final File[] candidates = findCandidateEntryPointJars(projectKey);
        if (candidates == null)
        {
            LOGGER.info("No jar files matching: {}", projectKey);
            throw new NoSuchProjectException("No deployed jar files matching: " + projectKey);
        }

        final File bestCandidate;
        switch (candidates.length)
        {
            case 0:
                LOGGER.info("No jar files matching: {}", projectKey);
                throw new NoSuchProjectException("No deployed jar files matching: " + projectKey);
            case 1:
                bestCandidate = candidates[0];
                break;
            default:
                bestCandidate = findMostRecent(candidates, projectKey);
                break;
        }

        // The list is registered before the project is opened, because the container opener
        // appends each copy to it during p.open().
        final List<String> copiedFileNames = new ArrayList<>();
        _copiedFileNamesMap.put(projectKey, copiedFileNames);

        final IRootContainerProvider containerProvider = new MyRootContainerProvider(projectKey);
        final Project p = new Project(projectKey, bestCandidate.getAbsolutePath(), containerProvider, null);

        if (_dsFactory != null)
            p.setDataSources(_dsFactory.getDataSources(p));

        p.setPluggableConstantProvider(_constantProviderFactory.createPluggableConstantProvider());
        p.setPluggableLookupProvider(_lookupProviderFactory.createPluggableLookupTableProviderFactory());

        {
            // The flag lets the finally block tell a normal return from any exception, checked or
            // not, so copies are removed only when opening fails.
            boolean succeeded = false;
            try
            {
                p.open();
                succeeded = true;
                return p;
            }
            finally
            {
                if (!succeeded)
                {
                    LOGGER.info("Project open failed for {} - deleting copied files", projectKey);
                    //
                    // Stopping, but have copied some
                    //
                    deleteCopiedFiles(projectKey);
                }
            }
        }
    }

    /**
     * @see com.zenvavio.transformer.configfiles.TransformerProjectManager#closeCachedProject(com.zenvavio.transformer.configfiles.Project)
     */
    @Override
    protected void closeCachedProject(Project project)
    {
        super.closeCachedProject(project);
        // Copies are deleted only after the superclass has closed the project, so no open
        // container still refers to them.
        deleteCopiedFiles(project.getProperties().getProjectKey());
    }

    /**
     * Creates a copy of a deployed file in the working directory. The name is a unique, numbered file of the format
     * <tt>File<No>.jar</tt>. Whenever a file is copied it is registered against key <tt>projectKey</tt>, such that all
     * files copied for that key can be easily deleted.
     * 
     * @param projectKey
     *            The key of the file's container
     * @param deployedFile
     *            The location in the deploy directory of the file to be copied.
     * @see #deleteCopiedFiles(String)
     */
    private void copyFileToWorkingDirectory(String projectKey, File deployedFile)
    {
        // Names run File1.jar, File2.jar and so on across all projects.
        final String newLocation = new File(_workingDirectory, "File" + _fileCounter.getAndIncrement() + DOT_JAR).getAbsolutePath();
        TransformerEnv.copyFile(deployedFile.getAbsolutePath(), newLocation);
        // Throws a NullPointerException if no list was registered for the key, so this must run
        // only after openProject has put one.
        _copiedFileNamesMap.get(projectKey).add(newLocation);
    }

    /**
     * Deletes all the files copied on behalf of <tt>projectKey</tt> and removes them from the internal structure that
     * keeps track of such.
     * 
     * @param projectKey
     *            the container ID whose copied files should now be deleted from the working directory.
     * @see #copyFileToWorkingDirectory(String, File)
     */
    private void deleteCopiedFiles(String projectKey)
    {
        LOGGER.debug("Deleting copied files for {}", projectKey);
        // The entry is removed before deleting, so a second call for the same key does nothing.
        final List<String> fileNames = _copiedFileNamesMap.remove(projectKey);
        if (fileNames != null)
        {
            for (final String fileName : fileNames)
            {
                LOGGER.debug("Deleting copied file for {} - {}", projectKey, fileName);
                // Cached resources are released before each delete, likely so the file is no
                // longer held open when it is removed.
                TransformerEnv.getConfigServer().releaseCachedResources();
                try
                {
                    TransformerEnv.deleteFile(fileName);
                }
                catch (ConfigFileIOException e)
                {
                    // A failed delete is logged and skipped, so the remaining files are still
                    // tried.
                    LOGGER.error("Unable to delete copied file for {} - {}", projectKey, fileName);
                }
            }
        }
    }

    /**
     * Selects the candidate with the highest version. If two versions are equal, a non-snapshot is preferred over a
     * snapshot.
     * 
     * @param candidates
     *            the candidate jar files; must not be empty.
     * @param projectKey
     *            the key from which the candidates' file name stem is derived.
     * @return the most recent candidate.
     */
    private File findMostRecent(File[] candidates, String projectKey)
    {
        if (candidates == null || candidates.length == 0)
            throw new IllegalArgumentException("zero length");

        // "com.acme.api" or full path or any string
        final String s = ProjectKeyAndVersionUtils.getQualifiedFileName(projectKey, null, null);

        // just in case the projectKey contains a path, eg: posix/com.acme.test
        final int lastIdx = s.lastIndexOf("/");

        // the file name stem, without version stuff or .jar
        final String fileNameStem = (lastIdx > 0 ? s.substring(lastIdx + 1) : s);

        String fileName = candidates[0].getName();
        String mostRecentFileVersion = getVersionStringFromFileName(fileName, fileNameStem);
        boolean isMostRecentASnapshot = isFileASnapshot(fileName);
        File mostRecentFile = candidates[0];

        for (int i = 1; i < candidates.length; i++)
        {
            fileName = candidates[i].getName();
            final String versionString = getVersionStringFromFileName(fileName, fileNameStem);
            final boolean isSnapshot = isFileASnapshot(fileName);

            // With equal versions a later candidate wins only while the current best is a
            // snapshot. For example, 1.0-SNAPSHOT then 1.0 gives 1.0, while 1.0 then 1.0-SNAPSHOT
            // keeps 1.0.
            final int comparison = ProjectKeyAndVersionUtils.compareVersions(mostRecentFileVersion, versionString);
            if (comparison < 0 || (comparison == 0 && isMostRecentASnapshot))
            {
                mostRecentFileVersion = versionString;
                isMostRecentASnapshot = isSnapshot;
                mostRecentFile = candidates[i];
            }
        }
        return mostRecentFile;
    }

    /**
     * Assumes the name starts with the stem and ends with .jar, as findCandidateEntryPointJars
     * guarantees. Example: stem com.acme.jsonlib and com.acme.jsonlib-1.0.1-SNAPSHOT.jar give
     * 1.0.1. Returns null when there is no version.
     */
    String getVersionStringFromFileName(String fileName, String fileNameStem)
    {
        // get the version string from the candidate file name ONLY
        // eg: com.acme.jsonlib-1.0.1-RC1.jar -> 1.0.1-RC1
        String s = fileName.substring(fileNameStem.length(), fileName.length() - DOT_JAR.length());
        if (s.endsWith("-SNAPSHOT"))
            s = s.substring(0, (s.length() - "-SNAPSHOT".length()));

        // A lone "-" is kept, so it reaches the syntax check rather than becoming an empty
        // version.
        if (s.startsWith("-") && s.length() > 1)
            s = s.substring(1);

        if (s.length() == 0) // the file name has no version
            return null;

        // check version string rules
        ProjectKeyAndVersionUtils.getVersionSyntaxError(s).ifPresent(error -> {
            throw new IllegalStateException("File with incorrect name found in deploy directory - cannot recognise a version: " + fileName);
        });

        return s;
    }

    boolean isFileASnapshot(String fileName)
    {
        return fileName.endsWith("-SNAPSHOT" + DOT_JAR);
    }

    /**
     * Answers the deployed jar files named by the file name derived from the given project key, alone or followed by a
     * version.
     * 
     * @param projectKey
     *            the key of the artefact to find the deployed files for.
     * @return the matching files, an empty array if the directory for the key does not exist, or null if the
     *         directory could not be listed.
     */
    File[] findCandidateEntryPointJars(String projectKey)
    {
        // "com.acme.api" or full path or any string
        final String s = ProjectKeyAndVersionUtils.getQualifiedFileName(projectKey, null, null);

        final File dir;
        final String fileName;

        // just in case the projectKey contains a path, eg: posix/com.acme.test
        final int lastIdx = s.lastIndexOf("/");
        if (lastIdx > 0)
        {
            // we have a path, because we require string'/'string...
            final String dirName = s.substring(0, lastIdx); // don't include the last part eg: this means exclusive
            dir = new File(_deployDirectory, dirName);

            // now, the actual file name
            fileName = s.substring(lastIdx + 1); // exclude starting from the slash
        }
        else
        {
            dir = _deployDirectory;
            fileName = s;
        }

        if (!dir.exists())
        {
            LOGGER.info("Directory for requested project key does not exist: {}", projectKey);
            return new File[0];
        }

        if (!dir.isDirectory())
        {
            LOGGER.error("Directory for requested project key exists as a file: {}", projectKey);
            LOGGER.error("Directory for requested project key exists as a file {}", dir.getAbsolutePath());
            throw new IllegalStateException("Directory for requested project key exists as a file: " + projectKey);
        }

        // The stem must be followed directly by ".jar", "-SNAPSHOT.jar" or "-" and a digit, so
        // com.acme.api matches neither com.acme.apiext-1.0.jar nor com.acme.api-ext-1.0.jar.
        return dir.listFiles((dir1, name) -> name.endsWith(DOT_JAR)
                && (name.equals(fileName + DOT_JAR) || name.equals(fileName + "-SNAPSHOT" + DOT_JAR)
                        || (name.startsWith(fileName + "-") && Character.isDigit(name.charAt(fileName.length() + 1)))));
    }

    /**
     * Performs a syntax check on the supplied <tt>projectKey</tt> argument and throws an IllegalArgumentException if a
     * syntax error is found.
     */
    private static void checkKeySyntax(String projectKey)
    {
        ProjectKeyAndVersionUtils.getProjectKeySyntaxError(projectKey).ifPresent(syntaxError -> {
            throw new IllegalArgumentException("Illegal project key " + projectKey + " " + syntaxError);
        });
    }

    /**
     * Maps a container ID to a relative file name: every "." that is not followed by a digit becomes "/", so that
     * version numbers keep their dots. The last character is always kept as it is.<br>
     * 
     * @param prefix
     *            the container ID
     * @return eg: source: "com.acme.main.7.0.1", converted: "com/acme/main/7.0.1"
     */
    private static String getFileNameFromPrefix(String prefix)
    {
        final int len = prefix.length();
        final StringBuilder sb = new StringBuilder(len);
        // The loop stops one short of the end so that charAt(i + 1) stays in range. An empty
        // prefix makes charAt(len - 1) throw.
        for (int i = 0; i < len - 1; i++)
        {
            final char c = prefix.charAt(i);
            // Example: com.acme.main.7.0.1 becomes com/acme/main/7.0.1, because only the dot
            // before 7 is followed by a digit.
            if (c == '.' && !Character.isDigit(prefix.charAt(i + 1)))
                sb.append('/'); // a separator between name parts
            else
                sb.append(c); // other characters, and dots within a version, are kept
        }
        // the last character has no successor to inspect, so it is always appended
        sb.append(prefix.charAt(len - 1));
        return sb.toString();
    }

    /**
     * One provider is created per openProject call, so the first-call flag is per project and not
     * shared.
     */
    private class MyRootContainerProvider implements IRootContainerProvider
    {
        private final String _projectKey;
        private boolean      _isFirstCall;

        MyRootContainerProvider(String projectKey)
        {
            _projectKey = projectKey;
            _isFirstCall = true;
        }

        /**
         * Answers a {@link IRootContainerOpener} for the deployed file that fulfils the request as per the
         * {@link IRootContainerProvider#getRootContainerOpener(String, String, LibraryProlog)} contract for an instance
         * of this class. The first request is treated as the project's main container.
         * 
         * @param libraryName
         *            the name of the library to be opened.
         * @param containerId
         *            the key for the file that has been requested.
         * @param requiredProlog
         *            the prolog expected in the container.
         * @see com.zenvavio.transformer.plugin.IRootContainerProvider#getRootContainerOpener(java.lang.String,
         *      java.lang.String, com.ellaria.translator.configfiles.prolog.model.LibraryProlog)
         */
        @Override
        public IRootContainerOpener getRootContainerOpener(String libraryName, String containerId, LibraryProlog requiredProlog)
        {
            // The first request is the project's entry point; every later request is a dependency.
            // The flag is not synchronised.
            boolean isMainContainer = _isFirstCall;
            _isFirstCall = false;
            return new MyRootContainerOpener(libraryName, containerId, requiredProlog, isMainContainer);
        }

        /**
         * This is a lazy implementation of an abstract opener that will correctly interpret the
         * {@link DeployDirectoryProjectManager}'s project key structure. The actual opening of the file takes place in
         * {@link #makeContainer()}:
         * <ol>
         * <li>For the main container, the container ID is the actual file name to read. So we use that, and check
         * that the prolog of the file names the requested project key.</li>
         * <li>For dependency requests, the file name in the deploy directory is recreated from the container ID using
         * getFileNameFromPrefix().</li>
         * </ol>
         * The file is copied to the working directory and the copy is opened.
         */
        private class MyRootContainerOpener extends PrologAwareRootContainerOpener
        {
            private final String  _containerId;
            private final boolean _isMainContainer;

            MyRootContainerOpener(String name, String containerId, LibraryProlog requiredProlog, boolean isMainContainer)
            {
                super(name, requiredProlog);
                _containerId = containerId;
                _isMainContainer = isMainContainer;
            }

            @Override
            public String getContainerId()
            {
                return _containerId;
            }

            @Override
            protected IRootContainerProvider getDependencyProvider()
            {
                return MyRootContainerProvider.this;
            }

            @Override
            protected MultiFileContainer makeContainer()
            {
                File deployedFile;

                if (_isMainContainer)
                {
                    // For the main container the container ID is the absolute path passed to
                    // Project in openProject.
                    deployedFile = new File(_containerId);
                }
                else
                {
                    deployedFile = new File(_deployDirectory, getFileNameFromPrefix(_containerId) + DOT_JAR);
                }

                if (!deployedFile.exists())
                {
                    // A missing file is reported as a MissingRootContainer rather than thrown,
                    // leaving it to the caller to decide how to handle it.
                    return new MissingRootContainer(_containerId, "No such file");
                }

                copyFileToWorkingDirectory(_projectKey, deployedFile);
                // The copy just made is the last entry in the project's list, which is how its
                // working-directory name is recovered.
                final List<String> copiedFileNames = _copiedFileNamesMap.get(_projectKey);
                final String newName = copiedFileNames.get(copiedFileNames.size() - 1);
                final FileStatus fileStatus = TransformerEnv.getFileStatus(newName);

                if (!fileStatus.isArchive())
                    throw new IllegalStateException("Failed to copy" + _containerId);

                final ArchiveFile archiveFile = new ArchiveFile(fileStatus);

                // only the main container gets the prolog check, dependencies do not
                if (_isMainContainer)
                {
                    final LibraryProlog prolog = archiveFile.getProlog();
                    if (prolog == null)
                        return new MissingRootContainer(_containerId, "Deployed file has no Prolog");

                    // A file whose name matched but whose prolog names another key is rejected, so
                    // a file with a similar prefix cannot stand in for the project.
                    if (!_projectKey.equals(prolog.getProjectKey()))
                        return new MissingRootContainer(_containerId,
                                "Deployed file for: " + _projectKey + " has wrong Project Key in prolog: " + prolog.getProjectKey());
                }

                return archiveFile;
            }
        }
    }
}
