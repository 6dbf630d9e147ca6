package com.zenvavio.transformer.configfiles;

/**
 * Classloader for the classes of a Project. Classes are first looked up
 * through the project's URL classloader, if it has one, and otherwise read
 * from the tbeans/classes group of the project group. The parent classloader
 * is supplied by the project.
 * 
 */
public class TBeanClassLoader extends ClassLoader {

  /**
   * Set once in the constructor and never cleared, so the loader keeps the project reachable for
   * as long as it lives.
   */
  private Project _project;

  public TBeanClassLoader(Project project) {
    // The project's parent loader is asked first by the standard delegation in loadClass, so
    // findClass is only reached for names the parent cannot supply.
    super(project.getParentClassLoader());

    // save the project
    _project = project;
  }

  /**
   * Translate a class name (fully qualified with dots between parts) into the
   * class name that can be used to load the class directly, by replacing the
   * dots with '/' characters and adding a '.class' extension.
   */
  private String makeDirStructureFromFullName(String fullName) {
    // replace all the occurrences of the dots with slashes
    String path = fullName.replaceAll("\\.", "/");

    // add in the '.class' extension
    path = path + ".class";

    // return the replaced string
    return path;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.ClassLoader#findClass(java.lang.String)
   */
  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    // this is the Class object hopefully found (if not found then a
    // ClassNotFoundException is thrown)
    Class c = null;

    // firstly, we try to load the class from 'user defined' library paths
    if (_project.getURLClassLoader() != null) {
      // A miss in the URL loader is swallowed so that the tbeans/classes group still gets a
      // chance; only when both fail does the caller see ClassNotFoundException.
      try {
        // does the local classloader supply the class?
        c = _project.getURLClassLoader().loadClass(name);
      } catch (ClassNotFoundException cnfe) {
        // do nothing - let the rest of the code to cope with this
      }
    }

    // if we haven't found the class yet, then try to load from the project
    // group files
    if (c == null) {
      // get the config file location based upon pure java rules
      String location = makeDirStructureFromFullName(name);

      // get the tbeans classes configfile group
      ConfigFileGroup cfg = (ConfigFileGroup) _project.getProjectGroup().get("tbeans/classes");

      // declare the handle to the configuration file
      ConfigFile cf = (ConfigFile) cfg.get(location);

      // has the file been found?
      if (cf != null) {
        // set the default setting to the configuration file will have to be
        // closed after use
        boolean needToClose = false;

        // is the class file already open?
        if (!cf.isOpen()) {
          // note that we'll have to close it
          needToClose = true;

          // open the config file without listening, using this classloader
          // as the key
          cf.openWithoutListening(this);
        }

        // get the class bytes
        byte[] bytes = cf.getBytes();

        // do we need to close the file?
        if (needToClose) {
          // then do exactly that, again with this classloader as the key
          cf.closeWithoutListening(this);
        }

        // and derive a class definition from the bytes supplied
        c = defineClass(name, bytes, 0, bytes.length);
      }
    }

    // if we have not found the class yet, then abort with a
    // ClassNotFoundException
    if (c == null) {
      // Reached when the group has no entry under the derived path, for example "a.b.C" looked up
      // as "a/b/C.class".
      throw new ClassNotFoundException("Class " + name + " could not be located.");
    }

    // return the class object found
    return c;
  }
}
