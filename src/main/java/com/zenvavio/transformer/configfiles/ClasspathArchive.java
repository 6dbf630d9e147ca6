/*
 * Resource archive that reads entries through a class loader rather than a file. Every instance
 * reports one shared dummy status named CLASSPATH. The manifest comes from a JarProjectClassLoader
 * when one is used. Otherwise it is found by scanning the classpath's MANIFEST.MF resources for
 * one whose Prefix attribute matches.
 */
package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.api.JarProjectClassLoader;
import com.ellaria.translator.earmarking.EarmarkInformation;
import com.ellaria.translator.earmarking.EarmarkingCalculationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ClasspathArchive extends ResourceArchive {
  public static final String CLASSPATH_ARCHIVE_NAME = "CLASSPATH";
  /**
   * Its modification time is 0 and never changes, so every instance shares the same status.
   */
  public static final FileStatus DUMMY_FILE_STATUS = new FileStatus (CLASSPATH_ARCHIVE_NAME, FileType.ARCHIVE, true, 0L);

  private final ClassLoader classLoader;
  private final Manifest loadedManifest;

  public ClasspathArchive(String prefix) {
    this(prefix, null);
  }

  public ClasspathArchive(String prefix, ClassLoader classLoader) {
    super(prefix, DUMMY_FILE_STATUS);
    // A null loader falls back to the loader that loaded this class.
    this.classLoader = classLoader == null ? getClass().getClassLoader() : classLoader;
    if (this.classLoader instanceof JarProjectClassLoader) {
      JarProjectClassLoader jpcl = (JarProjectClassLoader)this.classLoader;
      loadedManifest = jpcl.getManifest();
    } else
      loadedManifest = resolveManifestFromClasspath(prefix);
  }

  @Override
  protected InputStream getResourceAsStream(String name)
  {
    return classLoader.getResourceAsStream(name);
  }

  @Override
  protected URL getResource(String name) {
    return classLoader.getResource(name);
  }

  @Override
  protected String getResourceTypeAsString()
  {
    return "classpath";
  }

  @Override
  public Attributes getManifestAttributes() throws EarmarkingCalculationException {
    if (loadedManifest != null)
      return loadedManifest.getMainAttributes();
    // No manifest with a matching prefix was found, so earmark calculation cannot proceed.
    throw new EarmarkingCalculationException(EarmarkInformation.ERR_MANIFEST_NOT_PRESENT);
  }

  private Manifest resolveManifestFromClasspath(String prefix) {
    try {
      List<URL> urls = Collections.list(classLoader.getResources("META-INF/MANIFEST.MF"));
      // Iterates from the last URL to the first, so when several manifests declare the same
      // prefix, the one latest in the loader's order is used.
      ListIterator<URL> iterator = urls.listIterator(urls.size());
      while (iterator.hasPrevious()) {
        URL u = iterator.previous();
        try (InputStream inputStream = u.openConnection().getInputStream()) {
          Manifest mf = new Manifest(inputStream);
          // Manifests with a different or missing Prefix are skipped.
          if (!prefix.equals(mf.getMainAttributes().getValue(Archive.PREFIX_ATTRIBUTE_NAME)))
            continue;
          return mf;
        }
      }
    } catch (IOException e) {
    }
    // Reached when nothing matched or any I/O error stopped the scan.
    return null;
  }
}
