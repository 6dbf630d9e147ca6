/*
 * Exposes a Maven on/off flag and a user settings file, plus the .m2 path under the user's home.
 */
package com.ellaria.translator.maven;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public interface MavenContext {

    Path DEFAULT_M2_PATH = Paths.get(System.getProperty("user.home"), ".m2");

    boolean isMavenEnabled();

    void setMavenEnabled(boolean value);

    File getUserSettingsFile();

}
