package com.zenvavio.preferences;

import java.io.File;

/**
 * Gives the per-user directories for preferences and translator scripts. The overloads that take a
 * uri resolve them against a shared resource.
 */
public interface UserDirectoryManager {

	/**
	 * Returns the preferences directory for this user
	 * 
	 * @return the preferences directory
	 */
	public String getUserPreferencesDirectory();

	/**
	 * Returns the preferences directory for this user
	 * 
	 * @param uri
	 *            the shared resource URI
	 * @return the preferences directory
	 */
	public String getUserPreferencesDirectory(final String uri);

	/**
	 * Returns the translator scripts directory for this user
	 * 
	 * @param uri
	 *            the shared resource URI
	 * @return the translator scripts directory
	 */
	public File getUserTranslatorDirectory(final String uri);

}
