package com.zenvavio.transformer.configfiles;

/**
 * Used for modifying config files. A <tt>ConfigUpdater</tt>
 * has a <tt>getWriter</tt> to tell what <tt>ConfigFileWriter</tt>
 * to use, and a <tt>getUpdateDescription</tt> for the purpose of telling the user
 * what's going on.
 */
public interface ConfigUpdater
{
  /**
   * Gets the component that will update the config files.
   */
  ConfigFileWriter getWriter();

  /**
   * Gets a user-friendly description of what is being written
   */
  String getUpdateDescription();
}
