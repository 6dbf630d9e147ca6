/*
 * Reloads the Log4J configuration at runtime while keeping the log pane and console output
 * attached. reconfigure snapshots the current context's appenders and the IMP_DIAG logger config,
 * calls reloadConfigFile, and only on success grafts them into the newly loaded configuration.
 * reloadConfigFile uses the configuration system property when it is set, and otherwise scans the
 * installation directory.
 */
package com.zenvavio.transformer.logging.log4j;

import com.ellaria.translator.common.logging.LoggingConfigurationReloader;
import com.zenvavio.transformer.InstallationDirectory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log4JLoggingConfigurationReloader implements LoggingConfigurationReloader {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("com.ellaria.APP.LOG");

	@Override
	public void reconfigure() {
		// The snapshot must be taken before reloading, because the reload swaps in a new
		// configuration and the old appenders are then no longer reachable from the context.
		final LoggerContext origCtxt = LoggerContext.getContext(false);
		final Configuration originConfig = origCtxt.getConfiguration();
		final Map<String, Appender> origAppenders = originConfig.getAppenders();
		final LoggerConfig origLoggerConfig = originConfig.getLoggerConfig("com.ellaria.IMP_DIAG");
		boolean reloaded = reloadConfigFile();
		if (reloaded) {
			final LoggerContext ctxt = LoggerContext.getContext(false);
			final Configuration configuration = ctxt.getConfiguration();
			final Appender logPaneAppender = origAppenders.get("com.zenvavio.transformer.gui.logging.LogPaneAppender");
			// These appenders come from the replaced configuration, so they are started again
			// before being attached to the new one.
			logPaneAppender.start();
			final Appender consoleAppender = origAppenders.get("Console");
			consoleAppender.start();
			configuration.addAppender(logPaneAppender);
			configuration.addAppender(consoleAppender);
			origLoggerConfig.addAppender(logPaneAppender, null, null);
			origLoggerConfig.addAppender(consoleAppender, null, null);
			// Registers the old logger config, now carrying both appenders, under the same name in
			// the new configuration; updateLoggers then makes existing loggers pick it up.
			configuration.addLogger("com.ellaria.IMP_DIAG", origLoggerConfig);
			ctxt.updateLoggers();
		}
	}

	/**
	 * This method reloads the Log4J configuration file(s)
	 * 
	 * @return true if reloaded false otherwise
	 */
	private boolean reloadConfigFile() {
		String filename = System.getProperty(Log4JUtils.LOG4J_CONFIGURATION_SETTING, null);
		boolean reloaded = false;
		if (filename != null) {
			try {
				// A value with a protocol such as "file:/etc/app/log4j2.xml" loads as a URL; a
				// plain path like "/etc/app/log4j2.xml" has no protocol, throws
				// MalformedURLException and is loaded as a file instead.
				final URL url = new URL(filename);
				reloaded = Log4JUtils.loadLoggingFromURL(url);
			} catch (MalformedURLException e) {
				final File log4JFile = new File(filename);
				reloaded = Log4JUtils.loadConfigFile(log4JFile);
			}
			if (reloaded) {
				LOGGER.info("Log4J configuration file " + filename + " has been reloaded");
			} else {
				LOGGER.error("Log4J configuration file " + filename
						+ " could not be reloaded. Please check if the file exists or if the file has errors");
			}
		} else {
			// Without the property the installation directory is scanned; if it is null, nothing
			// is loaded or logged and false is returned.
			final File installDir = InstallationDirectory.getRoot();
			if (installDir != null) {
				final ConfigurationFilesLoaded rtnVal = Log4JUtils.initializeLoggingFromFiles(installDir);
				final String msg;
				switch (rtnVal) {
					case NONE:
						msg = "No log4j configuration files have been found in " + installDir;
						break;
					case PROPERTIES_FILE:
						msg = "log4j2.properties has been reloaded from " + installDir;
						reloaded = true;
						break;
					case XML_AND_PROPERTIES:
						msg = "log4j2.properties and log4j2.xml files have been reloaded from " + installDir;
						reloaded = true;
						break;
					case XML_FILE:
						msg = "log4j2.xml has been reloaded from " + installDir;
						reloaded = true;
						break;
					// The default branch is needed so msg is definitely assigned under Java's
					// rules, even though every constant has its own case.
					default:
						msg = "No log4j configuration files have been found in " + installDir;
						break;
				}

				LOGGER.info(msg);
			}
		}
		return reloaded;
	}

}
