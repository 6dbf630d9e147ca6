package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.dad.simpletypes.Name;

/**
 * An object that is defined in a config file and can report both
 * that config file and its name.
 */
public interface DefinedInConfigFile
{
  /**
   * Gets the config file in which this object is defined. In some
   * cases it can be a single object in its own config file.
   */
  ConfigFile getDefiningConfigFile();

  /**
   * Gets the name under which the element is defined.
   */
  Name getName();
}
