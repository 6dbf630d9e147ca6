package com.zenvavio.transformer.configfiles;

import com.zenvavio.environment.SystemClock;
import com.zenvavio.environment.TraceEnv;
import com.zenvavio.interfaces.Clock;
import com.zenvavio.logging.IApplicationLogEntry;
import com.zenvavio.logging.IApplicationLogger;
import com.zenvavio.logging.LoggingLevel;
import com.zenvavio.transformer.plugin.ConfigServer;
import com.zenvavio.transformer.plugin.DataSourcesFactory;
import com.zenvavio.transformer.plugin.TDataSourcesFactory;
import com.zenvavio.transformer.util.XMLDecoder;
import com.zenvavio.transformer.util.XMLSerializer;
import com.zenvavio.util.ApplicationLoggers;

import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLOutputFactory2;
import org.xml.sax.SAXException;

/**
 * The environment of the transformer engine: file access through the installed
 * {@link ConfigServer}, XML parsers and serializers, printing and logging through the
 * {@link IApplicationLogger} held in {@link TraceEnv}, and the mode flags.
 * <p>
 * The engine runs without a GUI and not at design time. Holds no instance state and cannot be
 * instantiated.
 */
public final class TransformerEnv {

    /** Reject list used for the project files when the preferences give none. */
    private static final String DEFAULT_FILE_FILTER = "CVS,.svn,.git,*.bak";

    /**
     * The flags below are read through Boolean.getBoolean, so an unset property, or any value
     * other than "true" with case ignored, counts as false.
     */
    private static final String DEVELOPER_PROPERTY = "com.zenvavio.transformer.DEVELOPER";
    private static final String AUTO_CLOSE_PROPERTY = "com.zenvavio.transformer.AUTO_CLOSE";
    private static final String PROJECT_ID_LOGGING_PROPERTY = "com.zenvavio.transformer.USE_PROJECT_ID_FOR_LOGGING";

    /** Set once the static registries of the engine have been built. */
    private static boolean _registriesBuilt = false;

    /**
     * JAXP factories are shared here, so getSaxParser takes the lock of the factory it uses while
     * making each parser.
     */
    private static final SAXParserFactory NAMESPACE_AWARE_SAX_FACTORY = newSaxParserFactory(true);
    private static final SAXParserFactory PLAIN_SAX_FACTORY = newSaxParserFactory(false);
    /**
     * Shared like the SAX factories; getXPath locks it around every newXPath call.
     */
    private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

    /** Decoders handed back, keyed by their namespace awareness. */
    private static final Map<Integer, Queue<XMLDecoder>> _freeDecoders = new ConcurrentHashMap<>();
    /** The namespace awareness of each decoder made here. */
    private static final Map<XMLDecoder, Integer> _decoderAwareness = Collections.synchronizedMap(new WeakHashMap<>());
    /** Serializers handed back, keyed by their format type. */
    private static final Map<Short, Queue<XMLSerializer>> _freeSerializers = new ConcurrentHashMap<>();

    /**
     * Throws even when reached through reflection, so no instance can ever exist.
     */
    private TransformerEnv() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    // ================================================================================
    // Set-up
    // ================================================================================

    /**
     * Resolves the running environment: builds the config types, property editors and group
     * reference correspondences once, and installs in {@link TraceEnv} what a project reads from
     * there and that is not set yet (the project folder definition, clock, StAX factories,
     * transformer factory and data sources factory).
     */
    public static void initialize() {
        // The class lock makes concurrent first calls build the registries only once;
        // _registriesBuilt is read and written only under this lock.
        synchronized (TransformerEnv.class) {
            if (!_registriesBuilt) {
                // Config types first: the folder definition looks them up while it is built.
                ConfigTypeBuilder.buildConfigTypes();
                PropertyEditorTypesBuilder.registerEditors();
                GroupReferenceResolutionBuilder.buildReferenceResolutionRelationships();
                _registriesBuilt = true;
            }
        }
        // The get check skips building an object when one is already installed. These steps run
        // outside the class lock, so the install itself goes through putIfNotSet.
        if (TraceEnv.get(ConfigFileGroupDefinition.class) == null) {
            TraceEnv.putIfNotSet(ConfigFileGroupDefinition.class, ConfigFileGroupDefinitionBuilder.makeProjectGroupDefinition());
        }
        if (TraceEnv.get(Clock.class) == null) {
            TraceEnv.putIfNotSet(Clock.class, new SystemClock());
        }
        if (TraceEnv.get(XMLInputFactory2.class) == null) {
            // The implementation found by XMLInputFactory.newFactory must implement the Stax2 API;
            // otherwise this cast throws ClassCastException. The output factory below has the same
            // rule.
            TraceEnv.putIfNotSet(XMLInputFactory2.class, (XMLInputFactory2) XMLInputFactory.newFactory());
        }
        if (TraceEnv.get(XMLOutputFactory2.class) == null) {
            TraceEnv.putIfNotSet(XMLOutputFactory2.class, (XMLOutputFactory2) XMLOutputFactory.newFactory());
        }
        if (TraceEnv.get(TransformerFactory.class) == null) {
            TraceEnv.putIfNotSet(TransformerFactory.class, TransformerFactory.newInstance());
        }
        if (TraceEnv.get(DataSourcesFactory.class) == null) {
            TraceEnv.putIfNotSet(DataSourcesFactory.class, new TDataSourcesFactory());
        }
    }

    /**
     * @return the config server installed in {@link TraceEnv}; a {@link LocalConfigServer} is
     * installed when there is none.
     */
    public static ConfigServer getConfigServer() {
        // initialize does not install a config server; the first call here installs a
        // LocalConfigServer when none is set.
        ConfigServer server = TraceEnv.get(ConfigServer.class);
        if (server == null) {
            // What putIfNotSet returns is what callers get, not necessarily the LocalConfigServer
            // made here.
            server = TraceEnv.putIfNotSet(ConfigServer.class, new LocalConfigServer());
        }
        return server;
    }

    /**
     * Uses put, not putIfNotSet, so this replaces any server already installed.
     */
    public static void setConfigServer(ConfigServer server) {
        TraceEnv.put(ConfigServer.class, server);
    }

    // ================================================================================
    // Mode flags
    // ================================================================================

    /** The engine never runs at design time. */
    public static boolean isDesignTime() {
        return false;
    }

    /** The engine never runs with a GUI. */
    public static boolean isGUI() {
        return false;
    }

    /**
     * @return true if the developer property (com.zenvavio.transformer.DEVELOPER) is set to true
     */
    public static boolean isDeveloper() {
        return getBooleanPropertyValue(DEVELOPER_PROPERTY);
    }

    /**
     * @return true if the current execution stack shows that Maven runs the program
     */
    public static boolean isMavenExecution() {
        // Takes a full stack trace on every call. Any frame whose class is in org.apache.maven or
        // one of its subpackages counts.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().startsWith("org.apache.maven.")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if config files are to be closed fully instead of being kept softly
     * (property com.zenvavio.transformer.AUTO_CLOSE)
     */
    public static boolean autoCloseIsOn() {
        return getBooleanPropertyValue(AUTO_CLOSE_PROPERTY);
    }

    /**
     * @return true if logger names start with the project key
     * (property com.zenvavio.transformer.USE_PROJECT_ID_FOR_LOGGING)
     */
    public static boolean useProjectIDForLogging() {
        return getBooleanPropertyValue(PROJECT_ID_LOGGING_PROPERTY);
    }

    /**
     * @return the comma separated list of file names and globs that a project rejects by default
     */
    public static String getDefaultFileFilter() {
        return DEFAULT_FILE_FILTER;
    }

    // ================================================================================
    // Properties
    // ================================================================================

    /**
     * @return the system property as an int, or defaultValue if it is not set or not a number
     */
    public static int getSystemPropertyAsInt(String name, int defaultValue) {
        // Integer.getInteger parses with Integer.decode, so hex ("0x1F", "#1F") and octal forms
        // are taken: "010" gives 8, not 10.
        return Integer.getInteger(name, defaultValue);
    }

    /**
     * @return true if the system property is set to "true" (ignoring case)
     */
    public static boolean getBooleanPropertyValue(String name) {
        // Only "true", with case ignored, is true; "yes" or "1" give false.
        return Boolean.getBoolean(name);
    }

    // ================================================================================
    // Files, through the config server
    // ================================================================================

    public static String readFile(String path) throws ConfigFileIOException {
        return getConfigServer().readFile(path);
    }

    public static byte[] readBinaryFile(String path) throws ConfigFileIOException {
        return getConfigServer().readBinaryFile(path);
    }

    /**
     * @return the status of the file after the write
     */
    public static FileStatus writeFile(String path, String contents) throws ConfigFileIOException {
        return getConfigServer().writeFile(path, contents);
    }

    /**
     * @return the status of the file after the write
     */
    public static FileStatus writeBinaryFile(String path, byte[] contents) throws ConfigFileIOException {
        // Goes to the byte[] overload of ConfigServer.writeFile.
        return getConfigServer().writeFile(path, contents);
    }

    public static byte[] readFileFromArchive(String archivePath, String filePath) throws ConfigFileIOException {
        return getConfigServer().readFileFromArchive(archivePath, filePath);
    }

    public static String[] getArchiveContents(String archivePath) throws ConfigFileIOException {
        return getConfigServer().getArchiveContents(archivePath);
    }

    public static FileStatus copyFile(String oldPath, String newPath) throws ConfigFileIOException {
        return getConfigServer().copyFile(oldPath, newPath);
    }

    public static void deleteFile(String path) throws ConfigFileIOException {
        getConfigServer().deleteFile(path);
    }

    /**
     * @return the status of the file or directory, or null if it cannot be read
     */
    public static FileStatus getFileStatus(String path) {
        return getConfigServer().getFileStatus(path);
    }

    /**
     * @return the statuses of the directory's contents that pass the filter; an entry that cannot
     * be read is null
     */
    public static FileStatus[] getDirContents(String path, FilenameFilter filter) throws ConfigFileIOException {
        return getConfigServer().getDirContents(path, filter);
    }

    // ================================================================================
    // XML parsers and serializers
    // ================================================================================

    private static SAXParserFactory newSaxParserFactory(boolean namespaceAware) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        return factory;
    }

    /**
     * @return a new, non-validating SAX parser
     */
    public static SAXParser getSaxParser(boolean namespaceAware) throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = namespaceAware ? NAMESPACE_AWARE_SAX_FACTORY : PLAIN_SAX_FACTORY;
        // Each factory has its own lock, so namespace-aware and plain parsers can be made at the
        // same time.
        synchronized (factory) {
            return factory.newSAXParser();
        }
    }

    /**
     * @return a new decoder for config files; each call gives its own, as a decoder cannot be
     * used for two decodes at once
     */
    public static ConfigDecodableDecoder getConfigDecodableDecoder() {
        try {
            // Made new on every call and never pooled, unlike the decoders from getXMLDecoder.
            return new ConfigDecodableDecoder(false);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IllegalStateException("Unable to create a ConfigDecodableDecoder", e);
        }
    }

    /**
     * Hands out a decoder, one handed back earlier if there is one.
     *
     * @param namespaceAwareness {@link XMLDecoder#NAMESPACE_AWARE} or
     * {@link XMLDecoder#WITHOUT_NAMESPACE_SUPPORT}
     * @return a decoder that is the caller's until given to {@link #finishedWithXMLDecoder}
     */
    public static XMLDecoder getXMLDecoder(int namespaceAwareness) {
        Queue<XMLDecoder> free = _freeDecoders.get(namespaceAwareness);
        // The free queues are never capped or emptied, so each one grows to the peak number of
        // decoders handed back for that awareness.
        XMLDecoder decoder = free == null ? null : free.poll();
        if (decoder == null) {
            try {
                decoder = new XMLDecoder(namespaceAwareness);
            } catch (ParserConfigurationException | SAXException e) {
                throw new IllegalStateException("Unable to create an XMLDecoder", e);
            }
            // Only decoders made here are recorded, and finishedWithXMLDecoder takes back only
            // recorded ones. The weak keys let a decoder that is never handed back be collected; a
            // queued decoder stays reachable through its queue.
            _decoderAwareness.put(decoder, namespaceAwareness);
        }
        return decoder;
    }

    /**
     * Takes back a decoder from {@link #getXMLDecoder}; the caller must not use it any more.
     */
    public static void finishedWithXMLDecoder(XMLDecoder decoder) {
        // A decoder not made by getXMLDecoder is dropped here. A decoder handed back twice is
        // queued twice and could then be handed to two callers at once.
        Integer namespaceAwareness = _decoderAwareness.get(decoder);
        if (namespaceAwareness != null) {
            _freeDecoders.computeIfAbsent(namespaceAwareness, k -> new ConcurrentLinkedQueue<>()).offer(decoder);
        }
    }

    /**
     * Hands out a serializer, one handed back earlier if there is one. The caller sets its output
     * before use.
     *
     * @param formatType one of the XMLSerializer.SERIALIZE_* constants
     * @return a serializer that is the caller's until given to {@link #finishedWithXMLSerializer}
     */
    public static XMLSerializer getXMLSerializer(short formatType) {
        Queue<XMLSerializer> free = _freeSerializers.get(formatType);
        XMLSerializer serializer = free == null ? null : free.poll();
        // A reused serializer may still hold the output its last user set, which is why the caller
        // must set the output before use.
        return serializer == null ? new XMLSerializer(formatType) : serializer;
    }

    /**
     * Takes back a serializer from {@link #getXMLSerializer}; the caller must not use it any more.
     */
    public static void finishedWithXMLSerializer(XMLSerializer serializer) {
        // No record is kept of where a serializer came from, so any serializer is queued, under
        // its own getFormatType.
        _freeSerializers.computeIfAbsent(serializer.getFormatType(), k -> new ConcurrentLinkedQueue<>()).offer(serializer);
    }

    /**
     * @return a new XPath object, which the caller may configure
     */
    public static XPath getXPath() {
        synchronized (XPATH_FACTORY) {
            return XPATH_FACTORY.newXPath();
        }
    }

    // ================================================================================
    // Printing and logging, through the application logger in TraceEnv
    // ================================================================================

    private static IApplicationLogger getLogger() {
        // initialize installs no IApplicationLogger, so one must already be in TraceEnv before any
        // print or log call.
        return TraceEnv.get(IApplicationLogger.class);
    }

    public static void print(String message) {
        getLogger().log(ApplicationLoggers.APP_LOGGER, LoggingLevel.STANDARD, message);
    }

    public static void printInfo(String message) {
        getLogger().log(ApplicationLoggers.APP_LOGGER, LoggingLevel.INFO, message);
    }

    public static void printWarning(String message) {
        getLogger().log(ApplicationLoggers.APP_LOGGER, LoggingLevel.WARNING, message);
    }

    public static void printError(String message) {
        getLogger().log(ApplicationLoggers.APP_LOGGER, LoggingLevel.ERROR, message);
    }

    public static void log(IApplicationLogEntry entry) {
        getLogger().log(ApplicationLoggers.APP_LOGGER, LoggingLevel.STANDARD, entry);
    }

    public static void logInfo(IApplicationLogEntry entry) {
        getLogger().log(ApplicationLoggers.APP_LOGGER, LoggingLevel.INFO, entry);
    }

    public static void logWarning(IApplicationLogEntry entry) {
        logWarning(ApplicationLoggers.APP_LOGGER, entry);
    }

    public static void logWarning(String loggerName, IApplicationLogEntry entry) {
        getLogger().log(loggerName, LoggingLevel.WARNING, entry);
    }

    public static void logError(IApplicationLogEntry entry) {
        logError(ApplicationLoggers.APP_LOGGER, entry);
    }

    public static void logError(String loggerName, IApplicationLogEntry entry) {
        getLogger().log(loggerName, LoggingLevel.ERROR, entry);
    }

    /**
     * Reports an exception, with its full details, as an error.
     */
    public static void displayException(Throwable t) {
        getLogger().log(ApplicationLoggers.APP_EXCEPTION_LOGGER, LoggingLevel.ERROR, t);
    }

    /**
     * Reports an exception as an error, with its full details only if showStackTrace is true.
     */
    public static void displayException(Throwable t, boolean showStackTrace) {
        // With a null message, the text logged when showStackTrace is false is t.toString() alone.
        displayException(null, t, showStackTrace);
    }

    /**
     * Reports an exception as an error under the given message, with its full details only if
     * showStackTrace is true.
     */
    public static void displayException(String message, Throwable t, boolean showStackTrace) {
        if (showStackTrace) {
            // The message goes to the logger as is, even when it is null.
            getLogger().log(ApplicationLoggers.APP_EXCEPTION_LOGGER, LoggingLevel.ERROR, message, t);
        } else {
            // For example, the message "Load failed" with an IOException "disk full" gives "Load
            // failed - java.io.IOException: disk full".
            String text = message == null ? t.toString() : message + " - " + t;
            getLogger().log(ApplicationLoggers.APP_EXCEPTION_LOGGER, LoggingLevel.ERROR, text);
        }
    }
}
