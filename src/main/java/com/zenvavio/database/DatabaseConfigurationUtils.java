/*
 * Converts between the IDatabaseConfiguration form and the TDataSource form, copying field by
 * field, and builds a DriversMap from a driver list. Connection parameters are an ordered list of
 * ConnectionParameter on the configuration side and a String map on the data-source side. A round
 * trip therefore keeps the name/value pairs but can lose list order and duplicate names.
 */
package com.zenvavio.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseConfigurationUtils {
    private DatabaseConfigurationUtils() {
    }

    /**
     * The field names differ between the two forms: the timeout check becomes the check-connection
     * method, and the connection test SQL becomes the test SQL.
     */
    public static TDataSource getTDataSource(final IDatabaseConfiguration config) {
        final TDataSource ds = new TDataSource();

        ds.setCheckConnectionMethod(config.getTimeoutCheck());
        ds.setConnectionParameters(createMap(config.getConnectionParameters()));
        ds.setDescription(config.getDescription());
        ds.setName(config.getName());
        ds.setTestSql(config.getConnectionTestSQL());
        ds.setURL(config.getURL());
        ds.setJdbcDriverName(config.getJdbcDriverName());
        ds.setPassword(config.getPassword());
        ds.setUsername(config.getUsername());
        ds.setOnConnectSQL(config.getOnConnectSQL());
        return ds;
    }

    /**
     * The parameter list is filled from the data source's map in that map's iteration order, after
     * all the plain fields are copied.
     */
    public static IDatabaseConfiguration getConfiguration(final TDataSource dataSource) {
        final DatabaseConfiguration config = new DatabaseConfiguration();
        config.setName(dataSource.getName());
        config.setDescription(dataSource.getDescription());
        config.setJdbcDriverName(dataSource.getJdbcDriverName());
        config.setUsername(dataSource.getUsername());
        config.setPassword(dataSource.getPassword());
        config.setURL(dataSource.getURL());
        config.setOnConnectSQL(dataSource.getOnConnectSQL());
        config.setTimeoutCheck(dataSource.getCheckConnectionMethod());
        config.setConnectionTestSQL(dataSource.getTestSql());
        config.addConnectionParameters(createConnectionParameters(dataSource));
        return config;
    }

    /**
     * Each driver is added at the current size, so list order is kept; three drivers land at
     * positions 0, 1 and 2.
     */
    public static DriversMap getDriversMap(final List<TDriver> drivers) {
        final DriversMap map = new DriversMap();
        for (final TDriver driver : drivers) {
            map.add(map.size(), driver);
        }
        return map;
    }

    private static Collection<ConnectionParameter> createConnectionParameters(final TDataSource dataSource) {
        final List<ConnectionParameter> parameters = new ArrayList<>();
        // A null data source yields an empty parameter list rather than an exception.
        if (dataSource != null) {
            for (final Map.Entry<String, String> parameterSet : dataSource.getConnectionParameters().entrySet()) {
                parameters.add(new ConnectionParameter(parameterSet.getKey(), parameterSet.getValue()));
            }
        }
        return parameters;
    }

    /**
     * The HashMap is sized to the list length. A later parameter with the same name overwrites an
     * earlier one, e.g. [("a","1"),("a","2")] gives {a=2}.
     */
    private static Map<String, String> createMap(final List<ConnectionParameter> parameters) {
        final Map<String, String> map = new HashMap<String, String>(parameters.size());
        for (final ConnectionParameter param : parameters) {
            map.put(param.getName(), param.getValue());
        }
        return map;
    }
}
