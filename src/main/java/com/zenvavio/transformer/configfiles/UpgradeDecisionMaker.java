/*
 * Callback that decides, from a root container and a version string, whether a project or library
 * is upgraded, and warns about unsupported library archives.
 */
package com.zenvavio.transformer.configfiles;

public interface UpgradeDecisionMaker {

  UpgradeAction shouldUpgradeProject(RootContainer project, String version) throws UpgradeException;

  UpgradeAction shouldUpgradeLibrary(RootContainer project, String version) throws LibraryException;

  void displayUnsupportedLibraryWarning(Archive archive, String version) throws LibraryException;
}
