package com.zenvavio.transformer.configfiles;

/**
 * This exception is used to indicate that a config file is invalid.
 * <code>getConfigFile</code> returns the affected file, if set.
 */
public abstract class InvalidConfigFileException extends Exception {
    /**
     * Package-private setter, so code outside this package only ever reads it, and it stays null
     * until set.
     */
    private ConfigFile _configFile;

    protected InvalidConfigFileException(String message) {
        super(message);
    }

    protected InvalidConfigFileException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigFile getConfigFile() {
        return _configFile;
    }


    void setConfigFile(ConfigFile configFile) {
        _configFile = configFile;
    }
    
    /**
     * Subclasses must give the message without the file name, for when the name is shown
     * elsewhere.
     */
    public abstract String getMessageNoName();
}
