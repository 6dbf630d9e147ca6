/*
 * Opens a classpath archive for a prefix and uses the prefix as the container id. When the
 * archive's file list is missing, it returns a MissingRootContainer carrying the error message
 * instead. Dependencies are resolved through a ClasspathContainerProvider on the same loader.
 */
package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.zenvavio.transformer.plugin.IRootContainerProvider;

public class ClasspathArchiveOpener extends PrologAwareRootContainerOpener {

  private final ClassLoader _classLoader;
  private final String _prefix;

  ClasspathArchiveOpener(String shortName, String prefix) {
    // A null loader makes ClasspathArchive use its own class loader; no required prolog is passed
    // on.
    this(shortName, prefix, null, null);
  }

  ClasspathArchiveOpener(String shortName, String prefix, ClassLoader classLoader, LibraryProlog requiredProlog) {
    super(shortName, requiredProlog);
    _prefix = prefix;
    _classLoader = classLoader;
  }

  @Override
  public String getContainerId() {
    return _prefix;
  }

  public String getPrefix() {
    return _prefix;
  }

  @Override
  protected MultiFileContainer makeContainer() {
    ClasspathArchive classpathArchive = new ClasspathArchive(_prefix, _classLoader);
    // check if the file list is available
    if (! classpathArchive.fileListFound()) {
      String s = classpathArchive.getMissingFileListErrorMessage();
      return new MissingRootContainer(_prefix, s);
    }
    return classpathArchive;
  }

  @Override
  protected IRootContainerProvider getDependencyProvider() {
    return new ClasspathContainerProvider(_classLoader);
  }
}
