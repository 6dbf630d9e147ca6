package com.ellaria.translator.common.logging;

/**
 * An interface defining a "reconfigure" method for reloading logging configuration.
 */
public interface LoggingConfigurationReloader {

    /**
     * Reloads the current logging configuration.
     */
    void reconfigure();

}
