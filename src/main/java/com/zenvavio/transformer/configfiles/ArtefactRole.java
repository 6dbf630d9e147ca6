/*
 * Lists the fixed library roles with display strings. toString returns the display string, and
 * getRoleForString maps it back, returning null for an unknown or null string.
 */
package com.zenvavio.transformer.configfiles;

public enum ArtefactRole {
  ENTRY_POINT("Application Entry Point"),
  DEPLOYED_LIB("Deployed Library"),
  INCLUDED_LIB("Included Library");

  private final String _humanReadable;

  ArtefactRole(String humanReadable)
  {
    _humanReadable = humanReadable;
  }

  @Override
  public String toString()
  {
    return (_humanReadable);
  }

  public static ArtefactRole getRoleForString(String humanReadable)
  {
    for (ArtefactRole prs : ArtefactRole.values())
    {
      if (prs._humanReadable.equals(humanReadable))
      {
        return prs;
      }
    }
    return null;
  }

}
