package com.zenvavio.database;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * A {@link DriverProvider} that finds its drivers among those registered with
 * {@link java.sql.DriverManager}.
 */
public class DriverManagerDriverProvider implements DriverProvider
{
    /**
     * @deprecated use {@link #getDriver(String)}.
     */
    @Override
    @Deprecated
    public Driver getDriverForURL(String url) throws SQLException
    {
        return getDriver(url);
    }

    /**
     * Returns the registered driver of the given class that accepts the url.
     */
    @Override
    public Driver getDriver(String driverName, String url) throws SQLException
    {
        // DriverManager.getDrivers lists only the drivers visible to the caller's class loader.
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements())
        {
            Driver driver = drivers.nextElement();
            // The class name must match exactly, so a subclass does not match. The first matching
            // driver in the enumeration wins.
            if (driver.getClass().getName().equals(driverName) && driver.acceptsURL(url))
            {
                return driver;
            }
        }
        // This is also thrown when a driver of that class is registered but rejects the url.
        throw new SQLException("No suitable driver found for " + driverName);
    }

    /**
     * As {@link TDataSources#getDriver(String)}, the name is the JDBC url.
     */
    @Override
    public Driver getDriver(String url) throws SQLException
    {
        // DriverManager.getDriver throws SQLException when no registered driver accepts the url.
        return DriverManager.getDriver(url);
    }
}
