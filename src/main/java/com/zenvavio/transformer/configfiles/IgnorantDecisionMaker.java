/*
 * Answers every project and library upgrade question with IGNORE_WITHOUT_WARNINGS and shows
 * nothing for unsupported libraries, so it never throws the declared exceptions.
 */
package com.zenvavio.transformer.configfiles;

/**
 * A decision maker that ignores all upgrades without warnings.
 */
public class IgnorantDecisionMaker
  implements
    UpgradeDecisionMaker
{

  @Override
  public UpgradeAction shouldUpgradeProject ( RootContainer container,
      String projectName )
    throws UpgradeException
  {
    return UpgradeAction.IGNORE_WITHOUT_WARNINGS;
  }

  @Override
  public UpgradeAction shouldUpgradeLibrary ( RootContainer container,
      String libraryName )
    throws LibraryException
  {
    return UpgradeAction.IGNORE_WITHOUT_WARNINGS;
  }

  /**
   * Empty body: no warning is shown, and the library and version arguments are unused.
   */
  @Override
  public void displayUnsupportedLibraryWarning ( Archive lib,
      String acceptableVersion )
    throws LibraryException
  {
    // do nothing
  }

}
