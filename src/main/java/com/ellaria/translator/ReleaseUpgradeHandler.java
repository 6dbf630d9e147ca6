package com.ellaria.translator;

import com.zenvavio.build.VersionNumber;
import com.zenvavio.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ReleaseUpgradeHandler {

  private static final String LICENCE_DIR = "licences";

  private ReleaseUpgradeHandler() {
    throw new UnsupportedOperationException("This class is non-instantiable");
  }

  /**
   * Checks if a user-preference files exists from a recent version, if so will copy them to the
   * current version's folder.
   */
  static void checkExistingPreferencesAndLicence() {
    // listFiles returns null when the base directory is missing or unreadable.
    File[] versionDirs = TranslatorUserDirectoryManager.getTranslatorUserPrefsDirWithoutVersion().listFiles(File::isDirectory);

    // no user directories exist to check
    if (versionDirs == null) {
      return;
    }

    // Directory names that do not parse as versions are dropped, so the sorted list holds only
    // version folders, oldest first.
    List<VersionNumber> versions =
        Arrays.stream(versionDirs)
            .filter(Objects::nonNull)
            .map(File::getName)
            .map(ReleaseUpgradeHandler::createVersion)
            .filter(Objects::nonNull)
            .sorted(VersionNumber::strictCompare)
            .collect(Collectors.toList());

    // search for an appropriate version to copy the preferences from, lastItem is target folder
    for (int i = versions.size() - 2; i >= 0; --i) {
      if (copyExistingPreferencesAndLicence(versions.get(i))) {
        break;
      }
    }
  }


  /**
   * Returns null for an unparsable name so the stream can filter it out instead of failing the
   * whole scan.
   */
  private static VersionNumber createVersion(String version) {
    try {
      return new VersionNumber(version);
    } catch (VersionNumber.ParseException e) {
      return null;
    }
  }

  /**
   * Copies preferences, optional settings and licences from one older version folder into the
   * current one; returns false when this version cannot serve as the source.
   */
  private static boolean copyExistingPreferencesAndLicence(VersionNumber version) {
    File licences = new File(TranslatorUserDirectoryManager.getTxUserPrefsDir(), LICENCE_DIR);
    File folder = new File(TranslatorUserDirectoryManager.getUserTranslatorDir(), version.getShortVersion());
    File pref = new File(folder, "user-preferences.xml");
    File sett = new File(folder, "settings.xml");
    File lic = new File(folder, LICENCE_DIR);

    // The mkdir condition means a copy is attempted only when this call creates the licences
    // folder; once one version has created it, every later attempt fails here.
    if (!pref.isFile() || !lic.isDirectory() || !licences.mkdir()) {
      // both folder and main preference file must be present
      // and licences folder needs to be created
      return false;
    }

    try {
      // copy user-preferences
      FileUtils.copyFile(pref, TranslatorUserDirectoryManager.getTxUserPrefsDir());

      if (sett.isFile()) {
        // additionally copy the settings file if available
        FileUtils.copyFile(sett, TranslatorUserDirectoryManager.getTxUserPrefsDir());
      }

      // Copies contents of the licence folder over
      FileUtils.copyContents(lic, licences);
    } catch (IOException e) {
      // a failed copy means this version cannot be used as the source
      return false;
    }
    return true;
  }

}
