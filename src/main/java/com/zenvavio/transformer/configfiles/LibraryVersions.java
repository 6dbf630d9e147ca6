/*
 * Reads supported library version bounds from a properties resource on the classpath and returns
 * them as VersionNumbers. Keys are a MINVERSION. or MAXVERSION. prefix followed by the library
 * name, so library "core" has its bounds under "MINVERSION.core" and "MAXVERSION.core". A missing
 * or empty value means there is no bound.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.build.VersionNumber;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LibraryVersions
{

  private static final String LIBRARY_VERSIONS_INI_FILE = "com/zenvavio/transformer/libraryversions.properties";

  private static final String MINVERSION = "MINVERSION.";
  private static final String MAXVERSION = "MAXVERSION.";

  /**
   * Built eagerly when the class initialises; a missing or unreadable resource then surfaces as
   * ExceptionInInitializerError on first use of the class.
   */
  private static final LibraryVersions VERSIONS = new LibraryVersions();

  private final Properties buildProps = new Properties();

  public LibraryVersions()
  {
    // The resource is looked up through the class loader, so the path has no leading slash; each
    // new instance reloads it.
    try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(LIBRARY_VERSIONS_INI_FILE))
    {
      if (is == null)
      {
        throw new IllegalStateException("Supported library details '" + LIBRARY_VERSIONS_INI_FILE + "' not found in classpath.");
      }
      buildProps.load(is);
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Error loading libraryVersions.ini ", e);
    }

  }

  public static LibraryVersions getVersions()
  {
    return VERSIONS;
  }

  /**
   * @return null if no minimum version is available
   */
  public VersionNumber getMinimumLibraryVersion(String libName)
      throws IllegalStateException
  {
    String libVersionNum = buildProps.getProperty(MINVERSION + libName);
    // A null or empty value gives null; a malformed one throws IllegalStateException from
    // getLibraryVersion.
    if (libVersionNum == null || libVersionNum.equals(""))
      return null;
    else
      return getLibraryVersion(libVersionNum);
  }

  /**
   * @return null if no maximum version is available
   */
  public VersionNumber getMaximumLibraryVersion(String libName)
      throws IllegalStateException
  {
    String libVersionNum = buildProps.getProperty(MAXVERSION + libName);
    if (libVersionNum == null || libVersionNum.equals(""))
      return null;
    else
      return getLibraryVersion(libVersionNum);
  }

  /**
   * True when either bound is non-empty; the values are not parsed, so a library can report
   * information and still make a getter throw.
   */
  public boolean hasLibraryInformation(String libName)
  {
    String libVersionNumber = buildProps.getProperty(MINVERSION + libName);
    if (libVersionNumber == null || libVersionNumber.equals(""))
    {
      // no minimum version, so fall back to the maximum version
      libVersionNumber = buildProps.getProperty(MAXVERSION + libName);
      if (libVersionNumber == null || libVersionNumber.equals(""))
        return false;
    }

    return true;
  }

  private VersionNumber getLibraryVersion(String libVersionNum)
      throws IllegalStateException
  {
    try
    {
      VersionNumber vn = new VersionNumber(libVersionNum);

      return vn;
    }
    catch (VersionNumber.ParseException e)
    {
      // Parse failures become unchecked, carrying the offending text and the parser's message, so
      // the getters need to declare only IllegalStateException.
      throw new IllegalStateException(
          String
              .format(
                  "Unable to parse libraryversion.properties file. Unable to validate if the library %s is supported by this version of Translator. Error was %s",
                  libVersionNum, e.getMessage()));
    }
  }
}
