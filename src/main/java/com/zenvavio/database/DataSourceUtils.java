package com.zenvavio.database;

import com.zenvavio.util.StringUtils;

import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceUtils.class);

    /*
     * Obtain the DriverPropertyInfo array from any appropriate driver. The DriverProvider will be used to resolve the
     * Driver from the JDBC driver name (or from the URL when no driver name is given), and if this is successful,
     * the method Driver.getPropertyInfo() will be called to obtain the returned array.
     *
     * config - the DatabaseConfiguration to be processed.
     * return - the resolved DriverPropertyInfo array for the specified configuration, or null if any error occurred.
     */
    public static DriverPropertyInfo[] getDriverPropertyInfo(final IDatabaseConfiguration config) {
        final DriverProvider provider = new DriverManagerDriverProvider();
        return getDriverPropertyInfo(provider, config);
    }

    /**
     * Uses the explicit driver name when one is given and otherwise resolves by URL. Returns null
     * when there is no provider, no driver, or a failure, and logs instead of throwing.
     */
    public static DriverPropertyInfo[] getDriverPropertyInfo(final DriverProvider provider, final IDatabaseConfiguration config) {
        Driver driver = null;

        if (provider != null) {
            try {
                if (StringUtils.isValueSpecified(config.getJdbcDriverName())) {
                    driver = provider.getDriver(config.getJdbcDriverName(), config.getURL());
                } else {
                    driver = provider.getDriver(config.getURL());
                }
            } catch (final SQLException e) {
                LOGGER.info("Could not resolve a driver for the DatabaseConfiguration, " + config.getName(), e);
                driver = null;
            }
        }

        if (driver == null) {
            LOGGER.info("No suitable driver could be found for DatabaseConfiguration, " + config.getName());
            return null;
        }

        try {
            return driver.getPropertyInfo(config.getURL(), getLogonProperties(config));
        } catch (final SQLException e) {
            LOGGER.debug("Could not obtain the DriverPropertyInfo for the DatabaseConfiguration, " + config.getName(), e);
            return null;
        }
    }

    /**
     * Only non-null credentials are added, because Properties rejects null values with
     * NullPointerException.
     */
    public static Properties getLogonProperties(final IDatabaseConfiguration config) {
        final Properties props = new Properties();

        if (config.getPassword() != null) {
            props.put("password", config.getPassword());
        }

        if (config.getUsername() != null) {
            props.put("user", config.getUsername());
        }
        return props;
    }

    /**
     * Extra parameters are added after the credentials, so one named "user" or "password"
     * overrides them. Parameters with a null name or value are skipped.
     */
    public static Properties getDatabaseProperties(final IDatabaseConfiguration config) {
        final Properties props = getLogonProperties(config);

        for (final ConnectionParameter param : config.getConnectionParameters()) {
            if (param.getName() != null && param.getValue() != null) {
                props.put(param.getName(), param.getValue());
            }
        }
        return props;
    }
}
