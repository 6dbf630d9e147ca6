package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.dad.HasName;
import com.zenvavio.transformer.dad.HasProject;

/**
 * Names a config-backed object by the canonical name of its config file.
 */
public interface RootObject extends HasProject, HasName {
  /**
   * Canonical name of the config file of this object.
   */
  public String getCanonicalConfigFileName();

}
