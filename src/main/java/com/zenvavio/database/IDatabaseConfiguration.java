/*
 * Declares the settings of one database connection configuration: name, description, URL,
 * credentials, JDBC driver class name, on-connect SQL, timeout-check method and test SQL. It also
 * holds a list of ConnectionParameter entries that can be replaced, appended to, inserted into by
 * index, and removed either by index or by value.
 */
package com.zenvavio.database;

import java.util.Collection;
import java.util.List;

public interface IDatabaseConfiguration
{
    List<ConnectionParameter> getConnectionParameters();

    void setConnectionParameters(Collection<ConnectionParameter> connectionParameters);

    void addConnectionParameters(Collection<ConnectionParameter> connectionParameters);

    void addConnectionParameter(int index, ConnectionParameter connectionParameter);

    void addConnectionParameter(ConnectionParameter connectionParameter);

    /**
     * The index form returns the removed entry, while the value form below returns a boolean
     * instead.
     */
    ConnectionParameter removeConnectionParameter(int index);

    boolean removeConnectionParameter(ConnectionParameter connectionParameter);

    String getOnConnectSQL();

    void setOnConnectSQL(String onConnectSQL);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    String getURL();

    void setURL(String URL);

    String getUsername();

    void setUsername(String username);

    String getPassword();

    void setPassword(String password);

    String getJdbcDriverName();

    void setJdbcDriverName(String jdbcDriverName);

    String getTimeoutCheck();

    void setTimeoutCheck(String checkMethod);

    String getConnectionTestSQL();

    void setConnectionTestSQL(String connectionTestSQL);

    IDatabaseConfiguration createSnapshot();
}
