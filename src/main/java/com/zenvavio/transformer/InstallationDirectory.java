package com.zenvavio.transformer;

import com.zenvavio.transformer.configfiles.TransformerEnv;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to return the Installation directory of the current executing
 * Transformer environment. <br>
 * The Installation directory is the top level directory of an installation and
 * has a set of sub-directories each with a specific responsibility.<br>
 * The static methods resolve its location by knowing the sub-directories
 * structure expected for the current deployment configuration (see
 * {@link Installations}).
 * <ul>
 * <li>Default: "bin", "docs", "jre", "lib", "runtime", "container"</li>
 * <li>Eclipse pseudo installation or Maven: "lib", "runtime"</li>
 * </ul>
 * <p>
 * A dev version of Transformer (Eclipse or Maven) has a virtual installation
 * directory environment for debugging, searched for below "target" (and
 * "translator-designtime/target" for Eclipse).
 */
public class InstallationDirectory {
    private static final Logger LOGGER = LoggerFactory.getLogger("InstallationDirectory");
    static final String PATH_DIR_BIN = "bin";
    public static final String PATH_DIR_LIB = "lib";
    public static final String PATH_DIR_CONTAINER = "container";
    public static final String PATH_DIR_RUNTIME = "runtime";
    public static final String PATH_DIR_DOCS = "docs";
    static final String PATH_DIR_JRE = "jre";

    /** The resolved installation directory, cached once found. */
    private static File rootDirectory;

    /**
     * Prevent instantiation and only provide static methods.
     */
    private InstallationDirectory() {
    }

    /**
     * Return the absolute root (install) directory under which the product is
     * installed.
     * 
     * @return the installation directory containing the sub-directories required
     *         at runtime, or null if it could not be resolved.
     */
    public static synchronized File getRoot() {
        // The result is cached only once a directory is found; a null result leaves the field
        // null, so every later call repeats the whole file system search.
        if (rootDirectory == null) {
            Installations installation = Installations.select(TransformerEnv.isDeveloper(),
                    TransformerEnv.isMavenExecution());
            File workingDirectory;
            // Search paths are tried in list order and the first match wins, so for PSEUDO
            // "target" takes precedence over "translator-designtime/target".
            for (String location : installation.getRootSearchingPaths()) {
                // Paths are relative to the process working directory, so the same installation
                // resolves differently depending on where the JVM was launched. DEFAULT's ""
                // search path makes this the working directory itself.
                workingDirectory = new File(System.getProperty("user.dir"), location);
                rootDirectory = searchRoot(workingDirectory, installation);
                if (rootDirectory != null) {
                    break;
                }
            }
        }
        return rootDirectory;
    }

    /**
     * @param workingDirectory
     *            the directory to start from.
     * @param installation
     *            the deployment configuration.
     * @return the resolved root directory or null.
     */
    private static File searchRoot(File workingDirectory, Installations installation) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("resolveInstallDirectory from '{}'", workingDirectory);
        }

        File installDir = searchForInstallDirectory(workingDirectory, installation);
        if (installDir == null) {
            // in case we are in a sub-directory such as bin, continue up one level.
            File parentFile = workingDirectory.getParentFile();
            if (parentFile != null) {
                installDir = searchForInstallDirectory(parentFile, installation);
            }
        }

        if (LOGGER.isDebugEnabled()) {
            if (installDir == null) {
                LOGGER.debug("Failed to resolve the Installation directory from\n{}",
                        workingDirectory.getAbsolutePath());
            } else {
                LOGGER.debug("Resolved the installation directory to '{}'", installDir.getAbsolutePath());
            }
        }
        return installDir;
    }

    /**
     * Check the given searchDir and all the child directories of searchDir to
     * see if they are the installation directory.<br>
     * We do the deep search to just the next level in case the distribution
     * directory contains more than the expected sub-directories, for example
     * when the installation directory sits inside an unpacked zip directory.
     * 
     * @param searchDir
     *            the directory to check.
     * @param installation
     *            the deployment configuration.
     * @return the searchDir (if its the Installation directory) or a sub
     *         directory of searchDir which is the installation directory (or
     *         null if not found).
     */
    private static File searchForInstallDirectory(File searchDir, Installations installation) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("searchForInstallDirectory({})", searchDir == null ? null : searchDir.getAbsolutePath());
        }
        if (searchDir != null) {
            if (isInstallationDirectory(searchDir, installation)) {
                return searchDir;
            } else {
                // The sub-directory scan goes just one level deep. Since listFiles gives no order
                // guarantee, when two children both qualify, which one is returned is not fixed.
                File[] contents = searchDir.listFiles();
                // listFiles returns null when the path is not a directory or cannot be read; that
                // case is treated as "not found".
                if (contents != null) {
                    for (File subDir : contents) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("  checking {}", subDir.getAbsolutePath());
                        }
                        if (subDir.isDirectory() && isInstallationDirectory(subDir, installation)) {
                            return subDir;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Determine if the given installDir is the installation directory (by
     * checking that installDir has all of installation sub-directories).<br>
     * Only directories are considered; other files in installDir are ignored.
     * 
     * @param installDir
     *            a candidate directory.
     * @param installation
     *            the deployment configuration.
     * @return true if installDir is a correct installation directory for the
     *         running product.
     */
    private static boolean isInstallationDirectory(File installDir, Installations installation) {
        if (installDir != null && installDir.exists() && installDir.isDirectory()) {
            // The set is a fresh copy because entries are removed from it below; removing from the
            // enum's shared list itself would fail, since it comes from Arrays.asList or
            // singletonList and has a fixed size.
            Set<String> subDirs = new HashSet<>(installation.getInstallDirSubdirectories());

            File[] contents = installDir.listFiles();
            if (contents != null) {
                for (File content : contents) {
                    if (content.isDirectory()) {
                        String name = content.getName();
                        // Extra directories are allowed; the check only requires every expected
                        // name to be present. For example, "lib", "runtime" and "src" satisfy
                        // MAVEN.
                        subDirs.remove(name);
                    }
                }
            }

            // Names are matched exactly with String equality, so on a case-insensitive file system
            // "Lib" still does not count as "lib".
            return subDirs.isEmpty();
        }
        return false;
    }
}
