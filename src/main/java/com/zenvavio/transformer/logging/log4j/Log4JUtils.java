/*
 * Loads Log4J configuration into the current logger context from a given file, from a URL that
 * points to a file, or by scanning a directory. Each load replaces the context's configuration
 * location and refreshes its loggers, so when several files are loaded the last one is the one in
 * effect.
 */
package com.zenvavio.transformer.logging.log4j;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

public class Log4JUtils {

	public static final String LOG4J_CONFIGURATION_SETTING = "log4j.configuration";
	
	private Log4JUtils() {
	}

	/**
	 * One match reports its own type; two matches load both and report which ones succeeded; a
	 * non-directory, no match or more than two matches give NONE.
	 */
	public static ConfigurationFilesLoaded initializeLoggingFromFiles(File dir) {
		if (dir.isDirectory()) {
			final File[] configFiles = dir.listFiles(new Log4JPropertiesFilenameFilter());
			if ((configFiles == null) || configFiles.length <= 0) {
				return ConfigurationFilesLoaded.NONE;
			} else if (configFiles.length == 1) {
				final boolean loaded = loadConfigFile(configFiles[0]);
				if (loaded) {
					if (configFiles[0].getName().toLowerCase().endsWith(".xml")) {
						return ConfigurationFilesLoaded.XML_FILE;
					} else {
						return ConfigurationFilesLoaded.PROPERTIES_FILE;
					}
				} else {
					return ConfigurationFilesLoaded.NONE;
				}
			} else if (configFiles.length == 2) {
				final File xmlFile;
				final File propertiesFile;
				if (configFiles[0].getName().toLowerCase().endsWith(".xml")) {
					xmlFile = configFiles[0];
					propertiesFile = configFiles[1];
				} else {
					xmlFile = configFiles[1];
					propertiesFile = configFiles[0];
				}
				// The properties file is loaded first and the XML file second, so when both
				// succeed the XML configuration is the one left active.
				final boolean propsLoaded = loadConfigFile(propertiesFile);
				final boolean xmlLoaded = loadConfigFile(xmlFile);
				if (propsLoaded && xmlLoaded) {
					return ConfigurationFilesLoaded.XML_AND_PROPERTIES;
				} else if (propsLoaded) {
					return ConfigurationFilesLoaded.PROPERTIES_FILE;
				} else if (xmlLoaded) {
					return ConfigurationFilesLoaded.XML_FILE;
				} else {
					return ConfigurationFilesLoaded.NONE;
				}
			}
		}
		return ConfigurationFilesLoaded.NONE;
	}

	public static void initializeLoggingFromWorkingDirectory() {
		initializeLoggingFromFiles(new File(System.getProperty("user.dir")));
	}

	public static boolean loadConfigFile(File f) {
		// A null or missing file returns false, while an existing file with any extension other
		// than .xml or .properties throws IllegalStateException.
		if (f != null && f.exists()) {
			final String filename = f.getName().toLowerCase();
			if (filename.endsWith(".xml") || filename.endsWith(".properties")) {
				LoggerContext context = null;
				context = (LoggerContext) LogManager.getContext(false);
				context.setConfigLocation(f.getAbsoluteFile().toURI());
				context.updateLoggers();
				return true;
			} else {
				throw new IllegalStateException("Trying to load Log4J configuration file '" + f.getAbsolutePath()
						+ "', but is not an xml or properties file.");
			}
		} else {
			return false;
		}
	}

	public static boolean loadLoggingFromURL(URL url) {
		String fileName;
		try {
			// toURI().getPath() decodes escapes, so "file:/opt/my%20app/log4j2.xml" becomes
			// "/opt/my app/log4j2.xml"; getFile is the raw fallback when the URL is not a valid
			// URI.
			fileName = url.toURI().getPath();
		} catch (URISyntaxException e) {
			fileName = url.getFile();
		}
		// An opaque URI such as "file:log4j2.xml" has no path, so false is returned.
		if (fileName == null) {
			return false;
		} else {
			final File file = new File(fileName);
			// Only existing files are passed on, so a missing target returns false rather than
			// going further.
			return (file.exists() && loadConfigFile(file));
		}
	}
	
}
