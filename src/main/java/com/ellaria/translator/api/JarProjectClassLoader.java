package com.ellaria.translator.api;

import com.ellaria.translator.api.exceptions.ProjectInvalidException;
import com.zenvavio.transformer.configfiles.Archive;
import com.zenvavio.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * This class will be used to enable the use of project jar files intended to be used as resource providers by the translator.
 */
public class JarProjectClassLoader extends ClassLoader {

  private static final String MANIFEST_FILENAME = "META-INF/MANIFEST.MF";

  private String projectName;
  private final Map<String, byte[]> jarEntries;
  private Manifest loadedManifest;

  /**
   * Creates a class loader for the project jar in the supplied inputStream
   *
   * @param projectJarInputStream input stream containing the project jar file
   * @throws IOException             if this file does not represent a valid jar file
   * @throws ProjectInvalidException if this file is not a valid translator project jar file
   */
  JarProjectClassLoader(InputStream projectJarInputStream) throws IOException, ProjectInvalidException {
    this(FileUtils.toByteArray(projectJarInputStream));
  }

  /**
   * Creates a class loader for the project jar in the supplied jarBytes
   *
   * @param projectJarBytes jar bytes containing all the  project resources to use
   * @throws IOException             if this file does not represent a valid jar file
   * @throws ProjectInvalidException if this file is not a valid translator project jar file
   */
  JarProjectClassLoader(byte[] projectJarBytes) throws IOException, ProjectInvalidException {
    super(JarProjectClassLoader.class.getClassLoader());
    this.jarEntries = loadContent(projectJarBytes);
  }

  private Map<String, byte[]> loadContent(byte[] jarBytes) throws IOException, ProjectInvalidException {
    // Jar signatures are not verified when reading.
    JarInputStream jarInputStream = new JarInputStream(new ByteArrayInputStream(jarBytes), false);
    Manifest manifest = jarInputStream.getManifest();
    // JarInputStream finds the manifest only when it is among the first entries; otherwise the
    // later loop reads it.
    if(manifest != null && manifest.getMainAttributes()!=null){
      setProjectName(manifest.getMainAttributes().getValue(Archive.PREFIX_ATTRIBUTE_NAME));
    }

    Map<String, byte[]> entries = new HashMap<>();
    JarEntry entry;
    while ((entry = jarInputStream.getNextJarEntry()) != null) {
      String fileName = entry.getName();
      // A manifest entry is parsed only while no prefix is known; otherwise it is kept as an
      // ordinary entry.
      if (!hasProjectName() && MANIFEST_FILENAME.equals(fileName)) {
        try {
          manifest = new Manifest(jarInputStream);
          projectName = manifest.getMainAttributes().getValue(Archive.PREFIX_ATTRIBUTE_NAME);
        } catch (IOException e) {
          throw new ProjectInvalidException("PROJECT_NAME_NOT_FOUND", new NullPointerException("Cannot read " + MANIFEST_FILENAME));
        }
      } else {
        // Every other entry, directories included, is read fully into memory under its jar path.
        entries.put(fileName, FileUtils.toByteArray(jarInputStream));
      }
    }
    jarInputStream.close();
    // A jar without the prefix attribute in its manifest is not a valid project and is rejected.
    if (!hasProjectName()) {
      throw new ProjectInvalidException("PROJECT_NAME_NOT_FOUND", new NullPointerException("Prefix not found in " + MANIFEST_FILENAME));
    }
    loadedManifest = manifest;
    // Made unmodifiable because the loaded entries are fixed for the life of the loader.
    return Collections.unmodifiableMap(entries);
  }

  @Override
  public URL getResource(String name) {
    // The parent loader is asked first, so parent resources hide jar entries with the same name.
    URL result = super.getResource(name);
    if (result != null) {
      return result;
    }
    if (!hasName(name)) {
      return null;
    }
    try {
      // The mem URL only marks that the entry exists; opening it throws, so content must be read
      // through getResourceAsStream.
      return new URL("mem", null, -1, name, new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) {
          throw new UnsupportedOperationException("This protocol does not support connections.");
        }
      });
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public InputStream getResourceAsStream(String name) {
    // Unlike getResource, this method does not ask the parent first and reads only the jar
    // entries.
    if (!hasName(name)) {
      return null;
    }
    return new ByteArrayInputStream(jarEntries.get(name));
  }

  public Manifest getManifest(){
    return loadedManifest;
  }

  private boolean hasProjectName() {
    return getProjectName() != null;
  }

  private boolean hasName(String name) {
    return jarEntries.containsKey(name);
  }

  String getProjectName() {
    return projectName;
  }

  private void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
