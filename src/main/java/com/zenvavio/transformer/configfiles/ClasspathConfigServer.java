package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.plugin.ConfigServer;
import com.zenvavio.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * An implementation of {@link ConfigServer} that reads archives from the classpath. Does not
 * provide any write access. It stores all loaded classpath projects and their absolute paths in
 * order to retrieve them using their relative paths.
 * </p>
 * <p>
 * To load a project use {@link #loadProject(String, java.lang.ClassLoader)}. Note the
 * {@link #loadProject(String, java.lang.ClassLoader)} and {@link #unloadProject(String)} should be
 * called to handle lifecycle. Other methods of the interface are not implemented.
 * </p>
 */
@Deprecated
public class ClasspathConfigServer implements ConfigServer {

    private static final Logger LOG = LoggerFactory.getLogger(ClasspathConfigServer.class);

    public static final String PROJECT_FILE_LIST = "_FILE_LIST";       // File at the root of the archive folder containing list of files
    public static final String ROOT = ".";
    // map of loaded projects, keyed by prefix
    private static final Map<String, Project> projectMap = new HashMap<>();
    /**
     * Maps the absolute path of each loaded prefix back to the prefix itself, so archives opened
     * by absolute path can be found on the classpath. Entries are never removed, not even by
     * unloadProject.
     */
    private static final Map<String, String> absoluteFileMap = new HashMap<>();

    /* (non-Javadoc)
   * @see com.zenvavio.transformer.configfiles.ConfigServer#readFile(java.lang
   * .String)
     */
    @Override
    public String readFile(String fileName) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
   * @see com.zenvavio.transformer.configfiles.ConfigServer#readFile(java.lang
   * .String, java.nio.charset.Charset)
     */
    @Override
    public String readFile(String fileName, Charset charset) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
   * @see
   * com.zenvavio.transformer.configfiles.ConfigServer#readBinaryFile(java
   * .lang.String)
     */
    @Override
    public byte[] readBinaryFile(String fileName) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
   * @see com.zenvavio.transformer.configfiles.ConfigServer#getDirContents(
   * java .lang.String, java.io.FilenameFilter)
     */
    @Override
    public FileStatus[] getDirContents(String dirName, FilenameFilter filter) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
   * @see
   * com.zenvavio.transformer.configfiles.ConfigServer#readFileFromArchive
   * (java.lang.String, java.lang.String)
     */
    @Override
    public byte[] readFileFromArchive(String archiveName, String fileName) throws ConfigFileIOException {
        // An archive name registered by loadProject is an absolute path and maps back to its
        // relative prefix; any other name is used unchanged as the classpath prefix.
        String prefix = absoluteFileMap.get(archiveName);
        if (prefix == null) {
            prefix = archiveName;
        }
        // Resources are resolved through this class's own class loader, not the loader passed to
        // loadProject, so the entry must be visible there.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(prefix + "/" + fileName)) {
            // getResourceAsStream returns null rather than throwing when the entry is absent, so a
            // missing file becomes a ConfigFileIOException here.
            if (is == null) {
                throw new ConfigFileIOException("Problem getting InputStream for, " + fileName);
            }
            return FileUtils.readBytes(is);
        } catch (IOException e) {
            throw new ConfigFileIOException("Problem getting InputStream for, " + fileName);
        }
    }

    /* (non-Javadoc)
   * @see
   * com.zenvavio.transformer.configfiles.ConfigServer#getArchiveContents(
   * java .lang.String)
     */
    @Override
    public String[] getArchiveContents(String archiveName) throws ConfigFileIOException {
        List<String> archiveContents = new ArrayList<>();

        String prefix = absoluteFileMap.get(archiveName);
        if (prefix == null) {
            prefix = archiveName;
        }

        // The file index sits at the root of the archive folder; without it the archive contents
        // cannot be listed, since classpath folders cannot be enumerated directly.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(prefix + "/" + PROJECT_FILE_LIST)) {
            if (is == null) {
                // A missing index is reported as an unchecked IllegalStateException, unlike a
                // missing file in readFileFromArchive.
                throw new IllegalStateException("Project file index could not be found on the classpath.");
            }
            // The index is read with the platform default charset.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                String line = br.readLine();
                while (line != null) {
                    // Each index line must start with the prefix plus one separator, which is
                    // stripped; for prefix "cfg" the line "cfg/a/b.xml" becomes "a/b.xml". A line
                    // shorter than that throws StringIndexOutOfBoundsException.
                    line = line.substring(prefix.length() + 1);
                    archiveContents.add(line);
                    line = br.readLine();
                }
            }
        } catch (IOException e) {
            // A read failure is only logged, so callers receive whatever entries were read before
            // the failure, possibly none.
            LOG.error("Exception raised!", e);
        }

        return archiveContents.toArray(new String[archiveContents.size()]);
    }

    /* (non-Javadoc)
   * @seecom.zenvavio.transformer.configfiles.ConfigServer#getFileStatus(java.
   * lang.String)
     */
    @Override
    public FileStatus getFileStatus(String fileName) {
        // Only absolute paths registered by loadProject are reported as existing archives; every
        // other name yields null. The size is always reported as zero.
        if (absoluteFileMap.containsKey(fileName)) {
            return new FileStatus(fileName, FileType.ARCHIVE, true, 0L);
        }
        return null;
    }

    /**
     * @see com.zenvavio.transformer.configfiles.ConfigServer#writeFile(java.lang.String, java.lang.String).
     */
    @Override
    public FileStatus writeFile(String fileName, String contents) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.zenvavio.transformer.configfiles.ConfigServer#writeFile(java.lang.String, byte[]).
     */
    @Override
    public FileStatus writeFile(String fileName, byte[] contents) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.zenvavio.transformer.configfiles.ConfigServer#makeDirectory(java.lang.String).
     */
    @Override
    public void makeDirectory(String dirPath) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.zenvavio.transformer.configfiles.ConfigServer#deleteFile(java.lang.String).
     */
    @Override
    public void deleteFile(String fileName) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.zenvavio.transformer.configfiles.ConfigServer#deleteDirectory(java.lang.String).
     */
    @Override
    public void deleteDirectory(String dirName) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.zenvavio.transformer.configfiles.ConfigServer#renameFile(java.lang.String, java.lang.String).
     */
    @Override
    public FileStatus renameFile(String oldName, String newName) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.zenvavio.transformer.configfiles.ConfigServer#renameDirectory(java.lang.String, java.lang.String).
     */
    @Override
    public FileStatus renameDirectory(String oldName, String newName) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.zenvavio.transformer.configfiles.ConfigServer#copyFile(java.lang.String, java.lang.String).
     */
    @Override
    public FileStatus copyFile(String fromName, String toName) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.zenvavio.transformer.configfiles.ConfigServer#copyDirectory(java.lang.String, java.lang.String).
     */
    @Override
    public FileStatus copyDirectory(String fromName, String toName) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.zenvavio.transformer.configfiles.ConfigServer#copyFileFromArchive(java.lang.String, java.lang.String, java.lang.String).
     */
    @Override
    public FileStatus copyFileFromArchive(String archiveName, String fileName, String toName) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.zenvavio.transformer.configfiles.ConfigServer#copyDirectoryFromArchive(java.lang.String, java.lang.String, java.lang.String).
     */
    @Override
    public FileStatus copyDirectoryFromArchive(String archiveName, String directoryName, String toName) throws ConfigFileIOException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.zenvavio.transformer.configfiles.ConfigServer#releaseCachedResources().
     */
    @Override
    public void releaseCachedResources() {
    }

    /**
     * @see com.zenvavio.transformer.configfiles.ConfigServer#releaseArchive(java.lang.String).
     */
    @Override
    public void releaseArchive(String name) {
    }

    /**
     * @see com.zenvavio.transformer.configfiles.ConfigServer#archiveRequiresRefresh(com.zenvavio.transformer.configfiles.ArchiveFile).
     */
    @Override
    public boolean archiveRequiresRefresh(ArchiveFile archive) {
        // Classpath content is treated as never changing, so archives are never refreshed.
        return false;
    }

    /**
     * Returns the project with given prefix.
     *
     * @param prefix the project to return
     * @return the project with the given prefix
     */
    public static Project getProject(String prefix) {
        return projectMap.get(prefix);
    }

    /**
     * Loads project with the given prefix using the classloader of this class.
     *
     * @param prefix the prefix of the project to load
     * @return the loaded project
     */
    public static Project loadProject(String prefix) {
        return loadProject(prefix, ClasspathConfigServer.class.getClassLoader());
    }

    /**
     * Loads project with the given prefix using the given classloader.
     *
     * @param prefix the prefix of the project to load
     * @param classLoader the classloader to use
     * @return the loaded project
     */
    public static Project loadProject(String prefix, ClassLoader classLoader) {
        // The path is resolved against the current working directory only to build the lookup key;
        // nothing is read from the file system.
        File f = new File(prefix);
        absoluteFileMap.put(f.getAbsolutePath(), prefix);
        Project project
                = new Project(prefix, prefix, new ClasspathContainerProvider(classLoader), classLoader);
        // The project is opened before it is registered, so getProject never returns an unopened
        // project. Loading the same prefix again replaces the earlier project without closing it.
        project.open();
        projectMap.put(prefix, project);
        return project;
    }

    /**
     * Unloads the previously loaded project.
     *
     * @param prefix the prefix of the project to unload
     */
    public static void unloadProject(String prefix) {
        // Unloading an unknown prefix does nothing.
        Project p = projectMap.get(prefix);
        if (p != null) {
            p.close();
            projectMap.remove(prefix);
        }
    }

    /**
     * Installs a new server only when the current one is not already a ClasspathConfigServer, so
     * calling this repeatedly keeps the existing instance.
     */
    public static void setEnvironment() {
        ConfigServer server = TransformerEnv.getConfigServer();
        if (!(server instanceof ClasspathConfigServer)) {
            TransformerEnv.setConfigServer(new ClasspathConfigServer());
        }
    }
}
