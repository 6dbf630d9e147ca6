package com.zenvavio.database;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple POJO reflecting a JDBC driver.
 *
 * To use a JDBC database you have to be able to load a JDBC driver. Before these are usable some configuration is
 * required which is outlined below.
 *
 * Each driver requires a set of files (jars or classes) which are specified in the {@link #_classpath} (a string which
 * is treated  a bit like the Java CLASSPATH variable) and a class name (specified in {@link #_driverClassname}) which is
 * used to create a class instance.
 *
 * The format of the classpath  String is a sequence of file names separated by commas {@link #CLASSPATH_SEPARATOR}).
 * Each filename (a String in its own right) is parsed and the resulting entities (or Strings depending on your
 * direction) are saved in {@link #_classpath}.
 *
 * The value returned by {@link #getDriverInstance()} is created once and then kept in {@link #_driver} (which is
 * null by default).
 *
 * The {@link #validate()} method uses the above to work out if a Driver is valid.
 *
 * At the end of the long chain the {@link #_errorState} is set.
 *
 *
 */
public class TDriver {
    private static final Logger LOGGER = LoggerFactory.getLogger(TDriver.class);
    /** The character used to separate fileNames in the classpath String. */
    public static final String CLASSPATH_SEPARATOR = ",";
    /** The code used to inform a client that the {@link TDriver} is unintialised. */
    public static final int STATE_INVALID = 0;
    /** No fileNames have been provided for the Driver's classpath. */
    public static final int STATE_CLASSPATH_MISSING = 1;
    /** An item in the classpath does not exist as a jar file or directory. */
    public static final int STATE_CLASSPATH_INVALID = 2;
    /** No class name has been provided for the Driver. */
    public static final int STATE_DRIVER_MISSING = 3;
    /** The Driver cannot be found in the classpath provided. */
    public static final int STATE_DRIVER_NOT_FOUND = 4;
    /** The Driver could be found but cannot be instantiated. */
    private static final int STATE_DRIVER_INSTATIATION_EXCEPTION = 5;
    /** The Driver class cannot be found. */
    private static final int STATE_DRIVER_CLASS_NOT_FOUND = 6;
    /** The Driver class cannot be accessed. */
    private static final int STATE_DRIVER_ILLEGAL_ACCESS = 7;
    /** The Driver classpath has invalid entries. */
    private static final int STATE_DRIVER_MALFORMED_URL = 8;
    /** The Driver is valid. */
    public static final int STATE_VALID = 9;
    /** User friendly messages for each of the error codes. The messages are for display on consoles and dialogues. */
    private static final String[] MESSAGES = new String[] {
        "Driver definition is invalid.",
        "Classpath is not defined",
        "Classpath contains invalid reference",
        "Driver Class not defined",
        "Driver Class not found in Classpath",
        "Could not Instantiate class",
        "Could not find class",
        "Could not access class",
        "Malformed URL when trying to load driver",
        ""
    };
    /** The classpath for the driver as a String array in which each element is a filename. */
    private String[] _classpath = new String[0];
    /** The name of the Driver class. This is only a class name and the class is loaded using classpath elements. */
    private String _driverClassname;
    /** State of the Driver class. Set by the {@link #validate()} method. */
    private int _errorState = STATE_INVALID;
    /** String describing any error setting up the driver. */
    private String _errorMessage = null;
    /** Class loader for the url. */
    private TDriverClassLoader _loader;
    /** A single instance of the Driver. */
    private Driver _driver;
    /**
     * Optional driver name.
     *
     */
    private String _name;

    /**
     * Construct a driver with the {@link #_classpath} and {@link #_driverClassname} provided. The {@link #_classpath} is parsed
     * to extract the string components which are then stored in the {@link #_classpath} String array. {@link #validate()}
     * is then called to validate the arguments.
     *
     * @param classpath comma separated list of file names.
     * @param driverClassname the name of the class.
     */
    public TDriver(
        final String classpath,
        final String driverClassname
    ) {
        // The class name is assigned before validate() runs, because validate() reads it to decide
        // between STATE_DRIVER_MISSING and loading the driver.
        _driverClassname = driverClassname;
        // A null classpath becomes an empty array here, so validate() reports
        // STATE_CLASSPATH_MISSING rather than failing on a null array.
        setClasspath(classpath);
        // Validation loads and instantiates the driver class, so a constructed TDriver already
        // holds its Driver instance when it is valid.
        validate();
    }

    /**
     * The driver needs a classpath which is an array of {@link File}s. This is stored as filenames.
     *
     * @param classpathFiles
     * @param driverClass
     */
    public TDriver(
        final File[] classpathFiles,
        final Class driverClass
    ) {
        // A null driver class leaves the class name null, which validate() turns into
        // STATE_DRIVER_MISSING.
        if (driverClass != null) {
            _driverClassname = driverClass.getName();
        }
        // A null file array throws a NullPointerException here; an empty array gives
        // STATE_CLASSPATH_MISSING.
        _classpath = new String[classpathFiles.length];
        for (int i = 0; i < _classpath.length; i++) {
            // Absolute paths are stored, so getClasspath() returns full paths even when the files
            // were given relative to the working directory.
            _classpath[i] = classpathFiles[i].getAbsolutePath();
        }
        validate();
    }

    /**
     * Getter for the name. The name can be null.
     *
     * @return
     */
    public String getName() {
        return _name;
    }

    /**
     * Setter for the name. The name can be null.
     *
     * @param name
     */
    public void setName(final String name) {
        _name = name;
    }

    /**
     * Loops through the {@link #_classpath} String array and concatenates each entry into a StringBuilder separated by
     * a comma (defined in {@link #CLASSPATH_SEPARATOR}).
     *
     * @return the classpath String made from the concatenated filenames.
     */
    public String getClasspath() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _classpath.length; i++) {
            // The separator goes only between entries, so two entries "a.jar" and "b.jar" give
            // "a.jar,b.jar" with no trailing comma.
            if (i > 0) {sb.append(CLASSPATH_SEPARATOR);}
            sb.append(_classpath[i]);
        }
        return sb.toString();
    }


    /**
     * Getter method which returns the names of all classpath filenames.
     *
     * @return the filenames as an array of String.
     */
    public String[] getClasspathFileNames() {
        // The internal array itself is returned, so a caller that changes its elements changes
        // this driver's classpath.
        return _classpath;
    }

    /**
     * Getter method which returns the name of the {@link Driver} class.
     *
     * @return name of the class as a String.
     */
    public String getDriverClassname() {
        return _driverClassname;
    }

    /**
     * Based on a comparison of {@link #_errorState} with {@link #STATE_VALID}.
     *
     * @return true if valid.
     *
     */
    public boolean isValid() {
        return _errorState == STATE_VALID;
    }

    /**
     * The validation is done by {@link #validate()}. A possible set of states is defined by the STATE_ constants. If
     * the {@link #_errorState} is not {@link #STATE_VALID} then there was a problem and
     *
     * @return the error message which explains the problem with the driver definition.
     *
     */
    public String getValidationMessage() {
        // This is the MESSAGES entry for the current state, followed by the exception text when
        // one was given; for a valid driver it is the empty string.
        return _errorMessage;
    }

    /**
     * Return the fileName Strings stored in the {@link #_classpath} array, converted to {@link URL}s.
     *
     * @return the classpath as an array of URLs.
     */
    public URL[] getClasspathURLs() throws MalformedURLException {
        return createURLs(_classpath);
    }

    /**
     * Getter method which returns a {@link java.sql.Driver} instance created from the classname held in the
     * {@link #_driverClassname} String and the classpath urls (returned from {@link #getClasspathURLs()}). A new
     * {@link TDriverClassLoader} based on the {@link #_classpath} URLs is used to create the {@link java.sql.Driver}
     * instance which is then saved in {@link #_driver}.
     *
     * If the {@link #_driver} field isn't null when this is called then that value is returned and a new
     * {@link java.sql.Driver} is not created. Therefore a new {@link java.sql.Driver} instance is only created on the
     * first call if {@link #_driver} is null. After the call {@link #_driver} is guaranteed to be not null.

     * @return a new java.sql.Driver instance.
     *

     * @exception ClassNotFoundException from the call to Driver.newInstance when it fails to find the class.
     * @exception IllegalAccessException from the call to Driver.newInstance when it is disallowed.
     * @exception InstantiationException from the call to Driver.newInstance when a Driver cannot be instatiated.
     * @exception MalformedURLException from the call to {@link #getClasspathURLs()}.
     */
    public Driver getDriverInstance()
    throws ClassNotFoundException, InstantiationException,  MalformedURLException, IllegalAccessException {
        LOGGER.info("getDriverInstance() for " + _driverClassname);
        // The state is set to STATE_VALID at the start of validate(), so this check passes during
        // validation and only blocks calls after a failed validation.
        if (!isValid()) {
            throw new InstantiationException("Driver is not valid, so cannot instantiate.");
        }
        // The driver is created once and cached, so later calls return the same instance even if
        // the class loader could give a new one.
        if (_driver == null) {
            try {
                /* this tries to load the driver from the classpath */
                final ClassLoader loader = getClassLoader();
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("System classpath: " + System.getProperty("java.class.path"));
                    LOGGER.info("URL Classpath additions:");
                    for (URL url : getClasspathURLs()) {
                        LOGGER.info("\t" + url.toString());
                    }
                }
                // The class is looked up through the TDriverClassLoader built from the classpath
                // URLs, not through the loader that loaded this class.
                final Class clazz = loader.loadClass(_driverClassname);
                // Class.newInstance() needs an accessible no-argument constructor and passes on
                // any exception that constructor throws.
                _driver = (Driver)clazz.newInstance();
            } catch (NoClassDefFoundError e) {
                // A NoClassDefFoundError usually means a class the driver depends on is missing
                // from the classpath; turning it into a checked exception lets validate() record
                // it as STATE_DRIVER_CLASS_NOT_FOUND.
                throw new ClassNotFoundException(e.getMessage());
            }
        }
        return _driver;
    }

    /**
     * Returns the class loader for this driver, creating a {@link TDriverClassLoader} from the classpath on first use.
     *
     *
     * @return class loader based on {@link #getClasspathURLs()}.
     *
     * @exception MalformedURLException propagated from the createURLs method.
     *
     */
    public TDriverClassLoader getClassLoader() throws MalformedURLException {
        // The loader is built once from the classpath as it stands at first use, so later changes
        // to the classpath array do not reach it.
        if (_loader == null) {
            _loader = new TDriverClassLoader(getClasspathURLs());
        }
        return _loader;
    }

    /**
     * The setter for the {@link #_classpath}. If the input {@link String} parameter is null then an empty array is
     * created, otherwise the fileName list is parsed for filenames. THis is all passed to {@link #parseClasspath(String)}.
     *
     * The {@link #_classpath} array is accessed and its contents  written to {@link Logger}.
     *
     * @param classpath
     *
     */
    private void setClasspath(final String classpath) {
        if (classpath != null) {
            _classpath = parseClasspath(classpath);
        } else {
            _classpath = new String[0];
        }

        /* display inputs */

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("setClasspath()");
            for (String file : _classpath) {
                LOGGER.info("\t" + file);
            }
        }
    }

    /**
     * Takes a comma separated set of filenames (the property input String) and parses them into an String array.
     *
     *
     * @param classpath
     * @return the parsed fileNames in their own elements in a String array.
     */
    private String[] parseClasspath(
        final String classpath
    ) {
        // StringTokenizer drops empty tokens, so "a.jar,,b.jar" and a trailing comma give two
        // entries, and a string of only commas gives an empty classpath.
        final StringTokenizer st = new StringTokenizer(classpath, CLASSPATH_SEPARATOR);
        final String[] fileNames = new String[st.countTokens()];
        for (int i = 0; i < fileNames.length; i++) {
            // Only spaces around each name are removed; an entry that is all blanks becomes an
            // empty file name, which then fails the existence check.
            fileNames[i] = st.nextToken().trim();
        }
        return fileNames;
    }

    /**
     * Takes an array of filename Strings and creates an equivalent array of URLs.
     *
     * @param fileNames
     * @return the URLs associated with the filenames as an array of URLs.
     * @exception MalformedURLException thereby propagated.
     */
    private static URL[] createURLs(
        final String[] fileNames
    ) throws MalformedURLException {
        final List<URL> urls = new ArrayList<>();
        if (fileNames != null) {
            for (String fileName : fileNames) {
                final File f = new File(fileName);
                // File.toURL() does not escape characters that are illegal in URLs, such as spaces
                // in the path.
                urls.add(f.toURL());
            }
        }
        return urls.toArray(new URL[urls.size()]);
    }

    /**
     * Checks the classpath entries and the driver class name, then calls {@link #getDriverInstance()} but catches the
     * exceptions and sets the artifact state ({@link #_errorState}) accordingly. If nothing fails the state stays
     * {@link #STATE_VALID} so that {@link #isValid()} returns true.
     *
     */
    private void validate() {
        // The state starts as valid so that isValid() lets getDriverInstance() run below; each
        // check after this lowers it when something fails.
        setErrorState(STATE_VALID);

        if (_classpath.length == 0) {
            // With no classpath entries the driver class name is never checked and no instance is
            // created.
            setErrorState(STATE_CLASSPATH_MISSING);
        } else {
            /* check files all exist */
            for (String classpathEntry : _classpath) {
                final File f = new File(classpathEntry);
                if (!f.exists()) {
                    // The first missing entry ends validation, and its absolute path is added to
                    // the message.
                    setErrorState(STATE_CLASSPATH_INVALID, (f.getAbsolutePath()));
                    return;
                }
            }
            if (_driverClassname == null) {
                setErrorState(STATE_DRIVER_MISSING);
            } else {
                try {
                    // The result is not used; the call is made to cache the instance and to turn
                    // any loading failure into an error state.
                    getDriverInstance();
                } catch (InstantiationException e) {
                    setErrorState(STATE_DRIVER_INSTATIATION_EXCEPTION, e.getMessage());
                } catch (ClassNotFoundException e) {
                    setErrorState(STATE_DRIVER_CLASS_NOT_FOUND, e.getMessage());
                } catch (IllegalAccessException e) {
                    setErrorState(STATE_DRIVER_ILLEGAL_ACCESS, e.getMessage());
                } catch (MalformedURLException e) {
                    setErrorState(STATE_DRIVER_MALFORMED_URL, e.getMessage());
                }
            }
        }
    }

    /**
     * Delegates to {@link #setErrorState(int, String)} with the state code and a null message.
     *
     *
     * @param state state code to delegate to {@link #setErrorState(int, String)}.
     */
    private void setErrorState(final int state) {
        setErrorState(state, null);
    }

    /**
     * From the input state value a user friendly message String is selected from the statics {@link #MESSAGES} and
     * prefixed to the message property. The state code is then catalogued in {@link #_errorState}.
     * @param state state code that is catalogued in {@link #_errorState}.
     * @param message
     */
    private void setErrorState(final int state, final String message) {
        _errorState = state;
        if (message == null) {
            // The state is used as an index into MESSAGES, so each state constant must match its
            // position there, from 0 up to STATE_VALID at 9.
            _errorMessage = MESSAGES[_errorState];
        } else {
            _errorMessage = MESSAGES[_errorState] + " " + message;
        }
     }
}
