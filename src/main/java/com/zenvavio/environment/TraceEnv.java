package com.zenvavio.environment;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.logging.IApplicationLogger;
import com.zenvavio.logging.PrintStreamApplicationLogger;
import com.zenvavio.preferences.TracePreferences;
import com.zenvavio.preferences.UserDirectoryManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TraceEnv class holds singleton-like objects keyed by their class.
 * <p>
 * The environments form a stack: {@link #pushState()} creates a copy of the current environment
 * and {@link #popState()} returns to the previous one.
 */
public final class TraceEnv {

    private static final Logger LOGGER = LoggerFactory.getLogger(TraceEnv.class);
    private static Environment _currentEnv = null;

    private TraceEnv() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * Performs a lookup of an Environment object by a specific Java Class as a key.
     * If an Environment object is found, it is returned.<br>
     * A null is returned if the object is not found.
     * <br>
     * This method is synchronized since multiple threads could be trying to push and pop the current state of the
     * environment.
     *
     * @param clazz The {@link Class} of object to retrieve
     * @param <T> The type of object sought by the clazz parameter
     * @return an object of type <T> OR null if the object could not be found.
     */
    public static synchronized <T> T get(Class<T> clazz) {
        T result = (T) getCurrentEnvironment().get(clazz);
        LOGGER.debug("get({}) returned {}", clazz, result);
        return result;
    }

    /**
     * This is a utility method, calling TraceEnv.get<T>(tClazz) then casts that result to a <D> class that
     * extends the <T> returned class.
     *
     * @param tClazz The type of object to look for in the environment
     * @param dClazz The more specific class
     * @param <T> The type of object to retrieve from the environment
     * @param <D> A more specific type than T.
     * @return an object of type <D>. Note that if an object of type <T> is retrieved but is not actually of type D
     * then a ClassCastException is thrown.
     */
    public static synchronized <T, D extends T> D getCastTo(Class<T> tClazz, Class<D> dClazz) {
        T getValue = get(tClazz);
        return dClazz.cast(getValue);
    }

    /**
     * This method injects (or sets/overrides) an object into the current Environment. The key for the object
     * is the Class parameter 'clazz' rather than a String key. The implication of this is that only one
     * object of this particular class can be set in the environment at any one time.
     * <p>
     * This method is synchronized since multiple threads could be trying to push and pop the current state of the
     * environment.
     *
     * @param clazz (The Class of the instance object that is used as the key)
     * @param value (The object to inject into the Environment, using the clazz as the lookup)
     * @param <T> (The type of the object value)
     * @return The value previously set for clazz - it can be null.
     */
    public static synchronized <T> T put(Class<T> clazz, T value) {
        LOGGER.debug("put({}, {})", clazz, value);
        return (T) getCurrentEnvironment().put(clazz, value);
    }

    /**
     * Checks whether the environment already holds a value for the supplied class parameter.
     * If a value is found, the supplied value parameter does not overwrite it. If it is *not* found
     * then the supplied value will be injected into the environment. In either case the value held in the
     * environment afterwards is returned.
     *
     * @param clazz (The Class of the instance object that is used as the key)
     * @param value (The object to inject into the Environment, using the clazz as the lookup)
     * @param <T> (The Type of the value parameter and the return value
     * @return the value held in the environment for clazz after this call.
     */
    public static synchronized <T> T putIfNotSet(Class<T> clazz, T value) {
        LOGGER.debug("putIfNotSet({}, {})", clazz, value);
        if (getCurrentEnvironment().get(clazz) == null) {
            LOGGER.debug("  not set, injecting value");
            getCurrentEnvironment().put(clazz, value);
        } else {
            LOGGER.debug("  already set, ignoring request");
        }
        Object result = getCurrentEnvironment().get(clazz);
        LOGGER.debug("  value for '{}' is '{}'", clazz, result);
        return (T) result;
    }

    /**
     * Dumps the current environment to a log file (INFO level)
     * <br>
     * This method is synchronized since multiple threads could be trying to push and pop the current state of the
     * environment.
     */
    public static synchronized void dumpValues() {
        logCurrentEnvironment(LogLevel.INFO);
    }

    /**
     * Logs the TraceEnv environment as a sequence of strings using the TraceEnv LOGGER object
     *
     * @param level (The {@link LogLevel} used to specify what logging level to use.)
     */
    private static synchronized void logCurrentEnvironment(LogLevel level) {
        Environment currentEnv = getCurrentEnvironment();
        log(level, "TraceEnv current environment values ::");
        for (Map.Entry<Class<?>, Object> entry : currentEnv.entrySet()) {
            log(level, "", entry.getKey(), entry.getValue());
        }
    }

    /**
     * Logs the statement at the level given by the LogLevel enumeration.
     * <p>
     * The strings provided for this method use slf4j logging syntax.
     *
     * @param logStringFormat
     * @param logList
     */
    private static void log(LogLevel logLevel, String logStringFormat, Object... logList) {
        switch (logLevel) {
            case ERROR:
                LOGGER.error(logStringFormat, logList);
                break;
            case INFO:
                LOGGER.info(logStringFormat, logList);
                break;
            case WARN:
                LOGGER.warn(logStringFormat, logList);
                break;
            case DEBUG:
                LOGGER.debug(logStringFormat, logList);
                break;
            case TRACE:
                LOGGER.trace(logStringFormat, logList);
                break;
        }
    }

    /**
     * This method is synchronized since multiple threads could be trying to push and pop the current state of the
     * environment.
     *
     * @return The current Environment instance
     */
    private static synchronized Environment getCurrentEnvironment() {
        if (_currentEnv == null) {
            _currentEnv = new Environment();
            initializeEnvironment();
        }
        return _currentEnv;
    }

    /**
     * Installs the default objects into a newly created environment.
     */
    private static void initializeEnvironment() {

        put(IApplicationLogger.class, new PrintStreamApplicationLogger(System.out));
    }

    /**
     *
     *
     * @return The TracePreferences object that is installed in the environment.
     */
    public static TracePreferences getPreferences() {
        return TraceEnv.get(TracePreferences.class);
    }

    /**
     * Stores the TracePreferences object in the current Environment instance.
     * A different, previously installed instance is told it is finished if it is {@link Finishable}.
     *
     * @param prefs TracePreferences object to install into the current Environment
     */
    public static void setPreferences(TracePreferences prefs) {
        TracePreferences currentPrefs = getPreferences();
        if (prefs != currentPrefs) {
            if (currentPrefs != null && currentPrefs instanceof Finishable) {
                ((Finishable) currentPrefs).finished();
            }
            put(TracePreferences.class, prefs);
        }
    }

    /**
     *
     * @return The UserDirectoryManager instance that is installed in TraceEnv
     */
    public static UserDirectoryManager getUserDirectoryManager() {
        return TraceEnv.get(UserDirectoryManager.class);
    }
    
    /**
     * Gets the user root directory against which a sub-directory can be created<br>
     * A UserDirectoryManager instance must have been installed in the environment or an exception will be thrown
     *
     * @return The user root directory as a String
     */
    public static String getUserPreferencesDirectory(){
        UserDirectoryManager udm = getUserDirectoryManager();
        if (udm == null) {
            throw new IllegalStateException("No UserDirectoryManager is installed");
        }
        return udm.getUserPreferencesDirectory();
    }

    /**
     * Gets the user preferences directory for a sub-directory<br>
     * A UserDirectoryManager instance must have been installed in the environment or an exception will be thrown
     *
     * @param subDirectory The name of the directory to append to the end of the base directory
     * @return The String path to the subdirectory
     */
    public static String getUserPreferencesDirectory(String subDirectory){
        UserDirectoryManager udm = getUserDirectoryManager();
        if (udm == null) {
            throw new IllegalStateException("No UserDirectoryManager is installed");
        }
        return udm.getUserPreferencesDirectory(subDirectory);
    }

    /**
     * Returns a Path directly to the subdirectory location for the translator within the system's
     * default temporary folder location.
     * 
     * @return java.nio.file.Path to the translator temporary directory
     */
    public static Path getTranslatorTempDirPath() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        return Paths.get(tmpDir, "translator");
    }

    // ================================================================================
    // PUSH()/POP() Methods and Required Synchronization
    // ================================================================================

    /**
     * Pushes a new environment: a new Environment is created that links to the current one, the contents
     * of the current Environment are copied into it and it becomes the current environment.
     * Subsequent calls to get/put work on the pushed environment instance.
     * <br>
     * This method is synchronized since multiple threads could be trying to push and pop the current state of the
     * environment.
     */
    public static synchronized void pushState() {
        LOGGER.debug("pushState()");
        if (LOGGER.isTraceEnabled()) {
            logCurrentEnvironment(LogLevel.TRACE);
            LOGGER.trace("Tracing call to pushState()",
                         new Exception("Calling Stack for PUSH :: this is not a real exception"));
        }

        Environment currentEnv = getCurrentEnvironment();
        if (null != currentEnv) {
            Environment newEnvironment = new Environment(currentEnv);
            newEnvironment.putAll(currentEnv);
            _currentEnv = newEnvironment;
        }
    }


    /**
     * Pops the stack: the previous Environment (in the linked list) becomes the current one again.
     * Nothing changes if there is no previous environment.<br>
     * This method is synchronized since multiple threads could be trying to push and pop the current state of the
     * environment.
     */
    public static synchronized void popState() {
        LOGGER.debug("popState()");
        if (_currentEnv != null && _currentEnv.getPreviousEnvironment() != null) {
            _currentEnv = _currentEnv.getPreviousEnvironment();
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Tracing call to popState()",
                         new Exception("Calling Stack for POP :: this is not a real exception"));
            logCurrentEnvironment(LogLevel.TRACE);
        }
    }

    /**
     * Enumeration class used to specify what level Logging should be used for a given {@link #log(LogLevel, String,
     * Object...)}
     * call
     */
    private enum LogLevel {
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * An implementation of the HashMap with the additional of a previousEnvironment object, allowing objects to be
     * pushed
     * onto a TraceEnv 'stack' as a linked list
     */
    private static class Environment extends HashMap<Class<?>, Object> {

        private Environment _previousEnvironment;

        /**
         * The default no-arguments constructor - used at the root of the linked list
         */
        Environment() {
            this(null);
        }

        /**
         * Creates an environment with an associated 'previous' environment as a linked list
         * @param previous
         */
        Environment(Environment previous) {
            _previousEnvironment = previous;
        }

        /**
         *
         * @return The previous Environment in the linked list stored inside this object instance
         */
        Environment getPreviousEnvironment() {
            return _previousEnvironment;
        }

    }
}
