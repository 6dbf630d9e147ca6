package com.zenvavio.transformer.plugin;

import com.zenvavio.database.DataSources;

import java.sql.Connection;

import javax.sql.DataSource;

/**
 * A placeholder that has no usable sources: every lookup fails and reports the one stored message.
 */
class InvalidDataSources implements DataSources
{
    private String _errorMessage;

    /**
     * Creates DataSources that provide no data sources and report the given error message.
     * 
     * @param message
     *            the error message reported for every data source name.
     */
    InvalidDataSources(String message)
    {
        _errorMessage = message;
    }

    /**
     * @see com.zenvavio.database.DataSources#connectionIsValid(java.lang.String, java.sql.Connection)
     */
    @Override
    public boolean connectionIsValid(String dataSourceName, Connection connection)
    {
        return false;
    }

    /**
     * @see com.zenvavio.database.DataSources#getDataSource(java.lang.String)
     */
    @Override
    public DataSource getDataSource(String dataSourceName)
    {
        return null;
    }

    /**
     * @see com.zenvavio.database.DataSources#getDataSourceNames()
     */
    @Override
    public String[] getDataSourceNames()
    {
        // Returns null, not an empty array, so callers must check before iterating.
        return null;
    }

    /**
     * @see com.zenvavio.database.DataSources#getErrorCode(java.lang.String)
     */
    @Override
    public short getErrorCode(String dataSourceName)
    {
        // Always reports error code 1 for any name, so every lookup is treated as a failure.
        return 1;
    }

    /**
     * @see com.zenvavio.database.DataSources#getErrorMessage(java.lang.String)
     */
    @Override
    public String getErrorMessage(String dataSourceName)
    {
        return _errorMessage;
    }

}
