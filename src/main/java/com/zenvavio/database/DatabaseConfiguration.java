package com.zenvavio.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Plain mutable configuration. equals and hashCode cover every field, including the password and
 * the parameter order.
 */
public class DatabaseConfiguration implements IDatabaseConfiguration {
    private String _name;
    private String _description;
    private String _url;
    private String _username;
    private String _password;
    private String _onConnectSQL;
    private String _jdbcDriverName;
    private String _timeoutCheck;
    private String _connectionTestSQL;
    private final List<ConnectionParameter> _connectionParameters = new ArrayList<>();

    public DatabaseConfiguration() {
    }

    public DatabaseConfiguration(final String name, final String url) {
        this();
        _name = name;
        _url = url;
    }

    /**
     * Create a <b>deep copy</b> of a DatabaseConfiguration
     *
     * @param other the DatabaseConfiguration that is to be copied.
     */
    protected DatabaseConfiguration(final DatabaseConfiguration other) {
        // Each parameter is copied through the ConnectionParameter copy constructor so the
        // snapshot keeps its own parameter objects.
        this(other.getName(), other.getURL());
        for (final ConnectionParameter param : other.getConnectionParameters()) {
            addConnectionParameter(new ConnectionParameter(param));
        }
        setConnectionTestSQL(other._connectionTestSQL);
        setDescription(other._description);
        setJdbcDriverName(other._jdbcDriverName);
        setOnConnectSQL(other._onConnectSQL);
        setPassword(other._password);
        setTimeoutCheck(other._timeoutCheck);
        setUsername(other._username);
    }

    /**
     * Gets the spare connection parameters that are held in the DatabaseConfiguration. The spare connection parameters
     * is any String/Object pair, that will be used to configure the Database connection. The Name and Value attributes
     * must not be null, and the name must be a valid property for the given driver, or it will be ignored. Other details must be called
     * directly.
     *
     * @return the spare connection parameters that are held in the DatabaseConfiguration, never null.
     */
    @Override
    public List<ConnectionParameter> getConnectionParameters() {
        // Returns the live backing list, so changes a caller makes through it alter this
        // configuration and its hash.
        return _connectionParameters;
    }

    /**
     * Set the spare connection parameters that are held in the DatabaseConfiguration. The spare connection parameters is
     * any String/Object pair, that will be used to configure the Database connection. The Name and Value attributes must
     * not be null, and the name must be a valid property for the given driver, or it will be ignored. Other details
     * must be called directly.
     *
     * @param parameters - the spare connection parameters that are held in the DatabaseConfiguration. can be null,
     *                   in which case the a conectionParameters list will be set up as blank.
     */
    @Override
    public void setConnectionParameters(final Collection<ConnectionParameter> parameters) {
        _connectionParameters.clear();
        if (parameters != null) {
            // Stores the given parameter objects themselves and does not copy them.
            _connectionParameters.addAll(parameters);
        }
    }

    @Override
    public void addConnectionParameters(final Collection<ConnectionParameter> params) {
        // A null collection throws NullPointerException, unlike setConnectionParameters.
        for (final ConnectionParameter param : params) {
            _connectionParameters.add(param);
        }
    }

    @Override
    public void addConnectionParameter(final int idx, final ConnectionParameter param) {
        _connectionParameters.add(idx, param);
    }

    @Override
    public void addConnectionParameter(final ConnectionParameter param) {
        _connectionParameters.add(param);
    }

    @Override
    public ConnectionParameter removeConnectionParameter(final int idx) {
        return _connectionParameters.remove(idx);
    }

    @Override
    public boolean removeConnectionParameter(final ConnectionParameter param) {
        return _connectionParameters.remove(param);
    }

    @Override
    public String getOnConnectSQL() {
        return _onConnectSQL;
    }

    @Override
    public void setOnConnectSQL(final String onConnectSQL) {
        _onConnectSQL = onConnectSQL;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public void setName(final String name) {
        _name = name;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    @Override
    public void setDescription(final String description) {
        _description = description;
    }

    @Override
    public String getURL() {
        return _url;
    }

    @Override
    public void setURL(final String url) {
        _url = url;
    }

    @Override
    public String getUsername() {
        return _username;
    }

    @Override
    public void setUsername(final String username) {
        _username = username;
    }

    @Override
    public String getPassword() {
        return _password;
    }

    @Override
    public void setPassword(final String password) {
        _password = password;
    }

    @Override
    public String getJdbcDriverName() {
        return _jdbcDriverName;
    }

    @Override
    public void setJdbcDriverName(final String jdbcDriverName) {
        _jdbcDriverName = jdbcDriverName;
    }

    @Override
    public String getTimeoutCheck() {
        return _timeoutCheck;
    }

    @Override
    public void setTimeoutCheck(final String timeoutCheck) {
        _timeoutCheck = timeoutCheck;
    }

    @Override
    public String getConnectionTestSQL() {
        return _connectionTestSQL;
    }

    @Override
    public void setConnectionTestSQL(final String connectionTestSQL) {
        _connectionTestSQL = connectionTestSQL;
    }

    @Override
    public IDatabaseConfiguration createSnapshot() {
        return new DatabaseConfiguration(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DatabaseConfiguration)) {
            return false;
        }

        final DatabaseConfiguration that = (DatabaseConfiguration) o;

        // Parameters are compared in order, so the same entries in a different order make the
        // configurations unequal.
        if (_connectionParameters.size() == that.getConnectionParameters().size()) {
            for (int i = 0; i < _connectionParameters.size(); i++) {
                final ConnectionParameter param = _connectionParameters.get(i);
                final ConnectionParameter otherParam = that.getConnectionParameters().get(i);
                if (!param.equals(otherParam)) {
                    return false;
                }
            }
        } else {
            return false;
        }

        if (_connectionTestSQL != null ? !_connectionTestSQL.equals(that.getConnectionTestSQL()) : that.getConnectionTestSQL() != null) {
            return false;
        }
        if (_description != null ? !_description.equals(that.getDescription()) : that.getDescription() != null) {
            return false;
        }
        if (_jdbcDriverName != null ? !_jdbcDriverName.equals(that.getJdbcDriverName()) : that.getJdbcDriverName() != null) {
            return false;
        }
        if (_name != null ? !_name.equals(that.getName()) : that.getName() != null) {
            return false;
        }
        if (_onConnectSQL != null ? !_onConnectSQL.equals(that.getOnConnectSQL()) : that.getOnConnectSQL() != null) {
            return false;
        }
        if (_password != null ? !_password.equals(that.getPassword()) : that.getPassword() != null) {
            return false;
        }
        if (_timeoutCheck != null ? !_timeoutCheck.equals(that.getTimeoutCheck()) : that.getTimeoutCheck() != null) {
            return false;
        }
        if (_url != null ? !_url.equals(that.getURL()) : that.getURL() != null) {
            return false;
        }
        return _username != null ? _username.equals(that.getUsername()) : that.getUsername() == null;
    }

    @Override
    public int hashCode() {
        int result = _name != null ? _name.hashCode() : 0;
        result = 31 * result + (_description != null ? _description.hashCode() : 0);
        result = 31 * result + (_url != null ? _url.hashCode() : 0);
        result = 31 * result + (_username != null ? _username.hashCode() : 0);
        result = 31 * result + (_password != null ? _password.hashCode() : 0);
        result = 31 * result + (_onConnectSQL != null ? _onConnectSQL.hashCode() : 0);
        result = 31 * result + (_jdbcDriverName != null ? _jdbcDriverName.hashCode() : 0);
        result = 31 * result + (_timeoutCheck != null ? _timeoutCheck.hashCode() : 0);
        result = 31 * result + (_connectionTestSQL != null ? _connectionTestSQL.hashCode() : 0);
        // List hashCode depends on order too, which keeps it consistent with equals.
        result = 31 * result + _connectionParameters.hashCode();
        return result;
    }
}
