package com.zenvavio.database;

import java.sql.Driver;
import java.sql.SQLException;

/**
 *  Provides an interface for retrieving JDBC drivers.
 */
public interface DriverProvider
{
    /**
     * Searches for a JDBC Driver based on the url.
     *
     * @deprecated
     * @param url The JDBC url
     * @return The JDBC Driver
     * @throws SQLException if an error occurs locating the JDBC Driver or one cannot be located from the url.
     */
    @Deprecated
    Driver getDriverForURL(String url) throws SQLException;

    /**
     * Searches for a JDBC driver matching the driverName and url.
     *
     * @param driverName
     *      The JDBC driver class.
     * @param url
     *      The JDBC url
     * @return
     *      The JDBC driver.
     * @throws SQLException
     *      Thrown if an error occurs locating the JDBC driver.
     */
    Driver getDriver(String driverName, String url) throws SQLException;

    /**
     * Searches for a JDBC driver by name.
     *
     * @param name The JDBC driver name.
     * @return The JDBC driver.
     */
    Driver getDriver(String name) throws SQLException;
}
