package com.zenvavio.database;

import java.sql.Connection;

import javax.sql.DataSource;

/**
 * Error codes returned by getErrorCode for a data source name.
 */
public interface DataSources {
    /**
     * No error.
     */
    short NO_ERROR = 0x0000;

    /**
     * The requested data source name is not recognised.
     */
    short NO_SUCH_NAME = 0x0001;

    /**
     * The data source configuration is invalid.
     */
    short CONFIGURATION_ERROR = 0x0002;

    /**
     * The data source could not provide a connection.
     */
    short NO_CONNECTION = 0x0003;

    /**
     * Get the data source registered under the given name.
     *
     * @param datasourceName The standard name of the datasource.
     * @return the data source for the given name.
     */
    DataSource getDataSource(String datasourceName);

    String[] getDataSourceNames();

    short getErrorCode(String name);

    String getErrorMessage(String name);

    boolean connectionIsValid(String datasourceName, Connection c);
}
