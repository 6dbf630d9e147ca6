/*
 * Extends ConfigFileListener with callbacks for a config file disappearing, a conflicting file
 * appearing, outside changes and write-permission changes; three callbacks return a short code.
 */
package com.zenvavio.transformer.configfiles;

public interface ContainerStatusListener
  extends ConfigFileListener
{
  short USE_OUTSIDE_CONTENTS    = 1;
  short USE_TRANSFORMER_CONTENTS = 2;

  short recreatableFileDisappeared(ConfigFile configFile);
  void  fileDisappeared(ConfigFile configFile);
  short conflictingNewFileAppeared(ConfigFile configFile);
  short modifiedFileChanged(ConfigFile configFile);
  void  modifiedFileWriteRevoked(ConfigFile configFile);
  void  writePermissionChanged(ConfigFile configFile, boolean isWriteEnabled);
}
