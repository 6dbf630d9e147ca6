/*
 * Reports which Log4J configuration files a directory scan loaded.
 */
package com.zenvavio.transformer.logging.log4j;

public enum ConfigurationFilesLoaded {

    NONE, XML_FILE, PROPERTIES_FILE, XML_AND_PROPERTIES;

}
