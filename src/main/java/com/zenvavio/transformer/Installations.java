package com.zenvavio.transformer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * To see more directories change PATH_DIR - and associated
 * installDirectorySubdirectories.
 */
enum Installations {
    /**
     * Default installation.
     */
    DEFAULT(
            Collections.singletonList(""),
            Arrays.asList(
                    InstallationDirectory.PATH_DIR_BIN,
                    InstallationDirectory.PATH_DIR_DOCS,
                    InstallationDirectory.PATH_DIR_JRE,
                    InstallationDirectory.PATH_DIR_LIB,
                    InstallationDirectory.PATH_DIR_RUNTIME,
                    InstallationDirectory.PATH_DIR_CONTAINER)),
    /**
     * An Eclipse pseudo installation.
     */
    PSEUDO(
            Arrays.asList("target", "translator-designtime/target"),
            Arrays.asList(
                    InstallationDirectory.PATH_DIR_LIB,
                    InstallationDirectory.PATH_DIR_RUNTIME)),
    /**
     * The Maven installation.
     */
    MAVEN(
            Collections.singletonList("target"),
            Arrays.asList(InstallationDirectory.PATH_DIR_LIB, InstallationDirectory.PATH_DIR_RUNTIME));

    /**
     * Both lists are fixed-size or immutable and shared by every caller through the getters, so
     * callers must copy them before modifying.
     */
    private final List<String> rootSearchingPaths;
    private final List<String> installDirSubdirectories;

    /**
     * Select the deployment configuration from the given developer and
     * maven-execution values.
     * 
     * @param developer
     *            true if the developer environment property is set.
     * @param mavenExecution
     *            true if the current execution stack indicates the Maven build
     *            environment.
     * @return the deployment configuration.
     */
    public static Installations select(boolean developer, boolean mavenExecution) {
        // Developer takes precedence over Maven: when both flags are true, PSEUDO is selected, not
        // MAVEN.
        if (developer) {
            return PSEUDO; // Parameters indicates Eclipse only context
        }
        if (mavenExecution) {
            return MAVEN; // Inferred context only build phase
        }
        // DEFAULT requires all six sub-directories, so a partial distribution (for example one
        // without "jre") never resolves.
        return DEFAULT; // Default full distribution
    }

    Installations(List<String> rootSearchingPaths, List<String> installDirSubdirectories) {
        this.rootSearchingPaths = rootSearchingPaths;
        this.installDirSubdirectories = installDirSubdirectories;
    }

    public List<String> getRootSearchingPaths() {
        return rootSearchingPaths;
    }

    public List<String> getInstallDirSubdirectories() {
        return installDirSubdirectories;
    }

}
