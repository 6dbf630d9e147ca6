/*
 * Accepts only entries named log4j2.xml or log4j2.properties, ignoring case and the directory.
 */
package com.zenvavio.transformer.logging.log4j;

import java.io.File;
import java.io.FilenameFilter;

class Log4JPropertiesFilenameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return "log4j2.xml".equalsIgnoreCase(name) || "log4j2.properties".equalsIgnoreCase(name);
	}

}
