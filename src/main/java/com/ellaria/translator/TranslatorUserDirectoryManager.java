/*
 * Resolves per-user translator directories under the home directory's .translator folder, keeping
 * preferences in a subfolder named by the runtime's short version. Both base paths are computed
 * lazily into static fields shared by all instances, and package setters can replace them. When
 * running with the GUI, the first request that finds the versioned folder missing creates it and
 * then asks ReleaseUpgradeHandler to copy preferences and licences from an older version's folder.
 */
package com.ellaria.translator;

import com.zenvavio.preferences.UserDirectoryManager;
import com.zenvavio.transformer.RuntimeBuildInfo;
import com.zenvavio.transformer.configfiles.TransformerEnv;

import java.io.File;

public class TranslatorUserDirectoryManager implements UserDirectoryManager {

  private static final String TRANSLATOR_USER_DIR = ".translator";

  private static File txUserPrefsDir;
  private static File userTranslatorDir;

  @Override
  public String getUserPreferencesDirectory() {
    createUserDiskDirectory();
    // Non-null here because createUserDiskDirectory resolves the field first.
    return txUserPrefsDir.getAbsolutePath();
  }

  @Override
  public String getUserPreferencesDirectory(String subDir) {
    createUserDiskDirectory();
    File f = new File(txUserPrefsDir, subDir);
    //the sub folder is only created when running with the GUI
    if(TransformerEnv.isGUI() && !f.exists() && !f.mkdirs())
      return txUserPrefsDir.getAbsolutePath();
    // Outside the GUI nothing is created, so this path may not exist; in GUI mode a failed mkdirs
    // falls back to the base preferences folder.
    return f.getAbsolutePath();
  }

  @Override
  public File getUserTranslatorDirectory(String subDir) {
    return new File(getTranslatorUserPrefsDirWithoutVersion(), subDir);
  }

  public String getTransformerUserLogDir() {
    File userHomeDir = new File(System.getProperty("user.home"));
    File txDir = new File(userHomeDir, TRANSLATOR_USER_DIR);
    String version = RuntimeBuildInfo.getInstance().getVersion();
    // Uses the full version, not the short one, and bypasses the cached fields.
    File txLogDir = new File(txDir, version);
    return (new File(txLogDir, "log")).getAbsolutePath();
  }


  private static File getTranslatorUserPrefsDir() {
    // A value supplied through setTxUserPrefsDir takes precedence over this lazy default.
    if (txUserPrefsDir == null) {
      String version = RuntimeBuildInfo.getInstance().getShortVersion();
      txUserPrefsDir = new File(getTranslatorUserPrefsDirWithoutVersion(), version);
    }

    return txUserPrefsDir;
  }

  static File getTranslatorUserPrefsDirWithoutVersion() {
    if (userTranslatorDir == null) {
      File userHomeDir = new File(System.getProperty("user.home"));
      userTranslatorDir = new File(userHomeDir, TRANSLATOR_USER_DIR);
    }

    return userTranslatorDir;
  }

  private static void createUserDiskDirectory() {
    File prefDir = getTranslatorUserPrefsDir();
    //the preferences folder is only created when running with the GUI
    if(!TransformerEnv.isGUI())
      return;

    if(!prefDir.exists()){
      boolean created = prefDir.mkdirs();
      if(!created)
        throw new RuntimeException("Unable to create a user preferences directory, '" + prefDir.getAbsolutePath() + "'");

      // Runs only when the versioned folder was just created, so an upgrade copy happens once per
      // version.
      ReleaseUpgradeHandler.checkExistingPreferencesAndLicence();
    }
  }

  /**
   * Returns the raw field, which stays null until resolved or set.
   */
  static File getTxUserPrefsDir() {
    return txUserPrefsDir;
  }

  static void setTxUserPrefsDir(File dir) {
    TranslatorUserDirectoryManager.txUserPrefsDir = dir;
  }

  static File getUserTranslatorDir() {
    return userTranslatorDir;
  }

  static void setUserTranslatorDir(File dir) {
    TranslatorUserDirectoryManager.userTranslatorDir = dir;
  }

}
