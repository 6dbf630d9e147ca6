/*
 * A config updater that is its own writer and carries only a description. It offers two shared
 * instances, TRANSIENT and DATA_FILE_UPDATER.
 */
package com.zenvavio.transformer.configfiles;

public class StandardUpdater implements ConfigFileWriter, ConfigUpdater {
  private String _description;

  protected StandardUpdater(String description) {
    _description = description;
  }

  public String getUpdateDescription() {
    return _description;
  }

  public ConfigFileWriter getWriter() {
    return this;
  }

  public static final StandardUpdater TRANSIENT = new StandardUpdater("Transient");
  public static final StandardUpdater DATA_FILE_UPDATER = new StandardUpdater("TestData");
}
