/*
 * Unchecked base for failures tied to a ConfigFile. getMessage adds the file's name as a prefix
 * when a subclass has set one through setConfigFile. getMessageNoName and getErrorMessage return
 * the plain text.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.interfaces.ForeseenFailure;
import com.zenvavio.transformer.configfiles.ConfigFile;

/**
 * Configuration Related Exceptions contain a reference to the 
 * ConfigFile that defines their origin.
 */
public abstract class ConfigurationRelatedRuntimeException extends RuntimeException implements ForeseenFailure {
   protected ConfigurationRelatedRuntimeException() {
      super();
   }
   
	protected ConfigurationRelatedRuntimeException(String message) {
		super(message);
	}
	
	public String getMessage() {
		ConfigFile cf = getConfigFile();
		StringBuilder sb = new StringBuilder();
		// With no file set, only the plain message is returned, such as "bad value". With a file
		// named X, it becomes "Definition in X produced an Exception", a newline, then "bad
		// value".
		if (cf != null) sb.append("Definition in ").append(cf.getName()).append(" produced an Exception\n");
		sb.append(getMessageNoName());
		return sb.toString();
	}
	
	public ConfigFile getConfigFile() {
		return _configFile;
	}
	
	protected void setConfigFile(ConfigFile configFile) {
		_configFile = configFile;
	}
	
	/**
	 * Calls RuntimeException.getMessage directly, skipping the prefixed override.
	 */
	public String getMessageNoName() { return super.getMessage(); }

   public String getErrorMessage() {
      return getMessageNoName();
   }



	  private ConfigFile _configFile;
}
