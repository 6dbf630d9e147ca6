package com.zenvavio.transformer.configfiles;

/**
 * Interface to be implemented by runtime exceptions that wrap {@link InvalidConfigFileException}s.
 */
public interface InvalidConfigFileExceptionWrapper {
    /**
     * Narrows Throwable.getCause so callers get the wrapped exception without a cast.
     */
    InvalidConfigFileException getCause();
}
