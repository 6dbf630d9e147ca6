package com.zenvavio.database;

import com.zenvavio.util.StringUtils;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * This is an implementation of the JDBC DataSource interface. <br>
 * More simply, this is a class that allows an application to establish a JDBC connection to a database. <br>
 * Any class needing to use this class simply needs to create an instance of it. The methods in the class can then be used to create and verify a connection to a database.
 *
 * <br>In essence, it allows specification of:
 *         <ul>
 *             <li>Database URL - Identifies which database to connect to.
 *             <li>Database Username - Identifies which user to use for the connection.
 *             <li>Database Password - Identifies the password to use for the connection.
 *         </ul>
 *
 * <br>In addition, the data source allows setting two further options:<br>
 *         <ul>
 *             <li>The Description - Allows the user to input some details about this Data source.</li>
 *             <li>The Test SQL - Used to test connections. Success/failure is determined by the existence of an Exception.
 *         </ul>
 *
 * <br>This class also allows the specification of JDBC connection parameters, which are passed to the driver as connection properties.
 */
public class TDataSource implements DataSource
{
	/** The name of the field that specifies the username. */
	public static final String USERNAME_KEY = "user";
	/** The name of the field that specifies the password. */
	public static final String PASSWORD_KEY = "password";

	/**
	 * Returns true if the <code>key</code> matches this class's username key
	 * 'user'. This method compares the key by invoking the
	 * <code>equalsIgnoreCase</code> method, not with <code>equals</code>.
	 * 
	 * @param key
	 *            String to match.
	 * @return true if <code>key</code> matches the usernamekey
	 */
	public static boolean isUsernameKey(String key) {
		return USERNAME_KEY.equalsIgnoreCase(key);
	}

	/**
	 * Returns true if the <code>key</code> matches this class's password key
	 * 'password'. This method compares the key by invoking the
	 * <code>equalsIgnoreCase</code> method, not with <code>equals</code>.
	 * 
	 * @param key
	 *            String to match.
	 * @return true if <code>key</code> matches the password key
	 */
	public static boolean isPasswordKey(String key) {
		return PASSWORD_KEY.equalsIgnoreCase(key);
	}

	/**
	 * Utility to get a driver property value from a map. The property name is
	 * looked up in upper case first, then in lower case.
	 * 
	 * @param map
	 *            - the map of driver properties.
	 * @param propertyName
	 *            - the name of the driver property to get.
	 * @return - The value of the property, or null if it is not present
	 */
	public static String getDriverPropertyFromMap(Map<String, String> map, String propertyName) {
		// Lookup is by exact upper-case key, then exact lower-case key, so a mixed-case key such
		// as "Password" is not found.
		String value = map.get(propertyName.toUpperCase());
		if (value == null) {
			value = map.get(propertyName.toLowerCase());
		}
		return value;
	}

	@Deprecated
	public static final String CONNECTION_CHECK_NA = ConnectionCheck.NOT_APPLICABLE.toString();
	@Deprecated
	public static final String CONNECTION_CHECK_AUTO_COMMIT = ConnectionCheck.CHECK_AUTO_COMMIT
			.toString();
	@Deprecated
	public static final String CONNECTION_CHECK_META_DATA = ConnectionCheck.CHECK_META_DATA
			.toString();
	@Deprecated
	public static final String CONNECTION_CHECK_TEST_SQL = ConnectionCheck.CHECK_TEST_SQL
			.toString();


	/** The ConnectionCheck indicating the method that will be used to test connections. */
	private ConnectionCheck _connectionCheck;
	/** The URL to use for creating connections. */
	private String _url;
	/** A description of the configuration. */
	private String _description;
	/** The SQL to use to verify connections. */
	private String _testSql;
	/** The parameters added to the connection properties. */
	private Map<String, String> _connectionParameters;
	/** Specifies the writer to be used for sending logging messages. */
	private PrintWriter _logWriter;
	/** The sql driver found for the URL during validation. */
	private Driver _driver;
	/** The result of the current validation of this DataSource. */
	private final DatabaseStatus _currentStatus = new DatabaseStatus();
	/** The logical name of this DataSource. */
	private String _name;
	/** The username to use for connection. */
	private String _username;
	/** The password to use for connection. */
	private String _password;
	/** The SQL to run on connection. */
	private String _onConnectSQL;
	/** The JDBC driver name. */
	private String _jdbcDriverName;
	private DriverProvider _driverProvider;

	/** Creates an instance of TDataSource. */
	public TDataSource() {
		// With no URL set, validate() always leaves the state at INVALID_MISSING_URL.
		// _connectionParameters stays null, so createSnapshot() would throw
		// NullPointerException until parameters are set.
		_connectionCheck = ConnectionCheck.INVALID;
		validate();
	}

	/**
	 * Creates an instance of TDataSource.
	 * 
	 * @param ds
	 *            the DriverProvider
	 */
	public TDataSource(DriverProvider ds) {
		this._driverProvider = ds;
		_connectionCheck = ConnectionCheck.INVALID;
		validate();
	}

	/**
	 * Creates an instance of TDataSource.
	 * 
	 * @param ds
	 *            An object that can supply a java.sql.Driver if needed during
	 *            connection
	 * @param url
	 *            the sql URL
	 * @param desc
	 *            the data source description
	 * @param testSQL
	 *            the test sql string
	 * @param connMethod
	 *            the ConnectionMethod
	 * @param parameters
	 *            the connection parameters
	 */
	public TDataSource(DriverProvider ds, String url, String desc, String testSQL,
			String connMethod, Map<String, String> parameters) {
		_driverProvider = ds;
		_url = url;
		_description = desc;
		_testSql = testSQL;
		_connectionCheck = ConnectionCheck.getConnectionCheck(connMethod);
		_connectionParameters = new HashMap<String, String>();
		if (parameters != null) {
			_connectionParameters.putAll(parameters);
		}
		validate();
	}

	/**
	 * Creates and returns a copy of this data source.
	 *
	 * @return the copy of this data source
	 * @deprecated 
	 */
	@Deprecated
	public TDataSource createSnapshot() {
		TDataSource clone = new TDataSource(_driverProvider);
		clone._connectionCheck = _connectionCheck;
		clone._description = _description;
		clone._driver = _driver;
		clone._testSql = _testSql;
		clone._url = _url;
		clone._username = _username;
		clone._password = _password;
		clone._onConnectSQL = _onConnectSQL;
		// Only the configuration fields, credentials and on-connect SQL are copied. Name and the
		// JDBC driver name are not, and the copy is revalidated once its parameters are set.
		Map<String, String> parameters = new HashMap<String, String>(_connectionParameters.size());
		parameters.putAll(_connectionParameters);
		clone._connectionParameters = parameters;
		clone.validate();
		return clone;
	}

	/** {@inheritDoc} */
	@Override
	public Connection getConnection() throws SQLException {
		return getConnection(_connectionParameters != null ? _connectionParameters : new HashMap<String, String>(), _username, _password);
	}

	/** {@inheritDoc} */
	@Override
	public Connection getConnection(String username, String password) throws SQLException {

		// The map is copied so that the Oracle flag added later is written to the copy and not to
		// the stored parameters.
		Map<String, String> connectionParameters = _connectionParameters != null ? new HashMap<String, String>(_connectionParameters) : new HashMap<String, String>();
		return getConnection(connectionParameters, username, password);
	}

	/* (non-Javadoc)
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
	@Override
	public <T> T unwrap(Class<T> iface) {
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public PrintWriter getLogWriter() {
		return _logWriter;
	}

	/** {@inheritDoc} */
	@Override
	public void setLogWriter(PrintWriter out) {
		_logWriter = out;
	}

	/** {@inheritDoc} 
	 * @param seconds the time in seconds
	 */
	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		// not implemented
	}

	/* (non-Javadoc)
	 * @see javax.sql.DataSource#getLoginTimeout()
	 */
	@Override
	public int getLoginTimeout() throws SQLException {
		return 0;
	}

	/* (non-Javadoc)
	 * @see javax.sql.CommonDataSource#getParentLogger()
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}

	public String getJdbcDriverName() {
		return _jdbcDriverName;
	}

	public void setJdbcDriverName(String jdbcDriverName) {
		this._jdbcDriverName = jdbcDriverName;
	}

	public String getOnConnectSQL() {
		return _onConnectSQL;
	}

	public void setOnConnectSQL(String onConnectSQL) {
		this._onConnectSQL = onConnectSQL;
		this.validate();
	}

	public void setPassword(String pass) {
		_password = pass;
		this.validate();
	}

	public String getUsername() {
		return _username;
	}

	public void setUsername(String username) {
		_username = username;
		this.validate();
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setDriverSupplier(DriverProvider ds) {
		this._driverProvider = ds;
	}

	public void setURL(String url) {
		_url = url;
		validate();
	}

	public String getURL() {
		return _url;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public String getDescription() {
		return _description;
	}

	public void setTestSql(String testSql) {
		_testSql = testSql;
		validate();
	}

	public String getTestSql() {
		return _testSql;
	}

	public void setCheckConnectionMethod(ConnectionCheck check) {
		_connectionCheck = check;
		validate();
	}

	public void setCheckConnectionMethod(int value) {
		_connectionCheck = ConnectionCheck.getConnectionCheck(value);
		validate();
	}

	public void setCheckConnectionMethod(String method) {
		_connectionCheck = ConnectionCheck.getConnectionCheck(method);
		validate();
	}

	public String getCheckConnectionMethod() {
		return _connectionCheck.toString();
	}

	public ConnectionCheck getCheckConnection() {
		return _connectionCheck;
	}

	public void setConnectionParameters(Map<String, String> connectionParameters) {
		_connectionParameters = new HashMap<String, String>(connectionParameters);
		validate();
	}

	public Map<String, String> getConnectionParameters() {
		return _connectionParameters;
	}

	/**
	 * Returns the connection parameters as Properties, with null values replaced by empty strings.
	 *
	 * @return the connection properties, or null if no parameters are set
	 */
	public Properties getConnectionProperties() {
		if (_connectionParameters == null) {
			return null;
		}
		Properties properties = new Properties();
		for (Map.Entry<String, String> entry: _connectionParameters.entrySet()) {
			if (entry.getValue() == null) {
				properties.put(entry.getKey(), "");
			}
			else {
				properties.put(entry.getKey(), entry.getValue());
			}
		}
		return properties;
	}

	/**
	 * Uses the ConnectionCheck to establish whether the connection is valid.
	 *
	 * @param conn The connection to evaluate
	 * @return true if the connection is valid
	 */
	public boolean isConnectionValid(Connection conn) {
		try {
			switch (_connectionCheck) {
				case NOT_APPLICABLE:
					return !conn.isClosed();
				case CHECK_AUTO_COMMIT:
					conn.getAutoCommit();
					return true;
				case CHECK_META_DATA:
					conn.getMetaData();
					return true;
				case CHECK_TEST_SQL:
					// The test SQL is run and its results are discarded. Any SQLException, from
					// this or from the other checks, is reported as an invalid connection rather
					// than thrown.
					try (PreparedStatement st = conn.prepareStatement(_testSql)) {
						st.execute();
					}
					return true;
				// INVALID, and any other value, counts as valid here. validate() normally keeps
				// INVALID from reaching a usable data source.
				default:
					return true;
			}

		} catch (SQLException e)
		{
			return false;
		}
	}

	/**
	 * 
	 * @param connection the connection to evaluate
	 * @return true if the connection is valid
	 * @deprecated Method use is deprecated, use the isConnectionValid() method instead.
	 */
	@Deprecated
	public boolean connectionIsValid(Connection connection) {
		return isConnectionValid(connection);
	}

	/*
	********************************************************************************** 
	* Methods associated to checking the status of the datasource and returning details.
	**********************************************************************************
	*/

	/**
	 * Evaluates an error state of the datasource so far as definition is concerned.
	 * <br>This method is intended to be used for quick validation of the properties of the datasource.
	 *
	 * @return The current validation state of the datasource.
	 */
	public DatabaseStatus.State getErrorState() {
		return _currentStatus.getState();
	}

	/**
	 * Determines if the current DataSource configuration is valid.<br>
	 * Checks the attributes of this data source for conditions such
	 * as:
	 * <ul>
	 * <li>Is there a url defined?</li>
	 * <li>Is there a test sql defined?</li>
	 * <li>Is there a correct connection check method selected?</li>
	 * <li>Is there a driver registered matching the url?</li>
	 * </ul>
	 *
	 * @return true if the config has been validated.
	 */
	public boolean isConfigurationValid() {
		switch (_currentStatus.getState()) {
			case VALIDATED_NO_CONNECTION:
			case VALIDATED_WITH_CONNECTION:
			case VALIDATED_CONNECTION_FAILED:
			case VALIDATED_SQL_TEST_FAILED:
				return true;
			case NOT_VALIDATED:
				validate();
				// This recursion happens at most once, because validate() always leaves the state
				// at something other than NOT_VALIDATED.
				return isConfigurationValid();
			default:
				return false;
		}
	}

	/**
	 * 
	 * @return true if the config has been validated.
	 * @deprecated Method use is deprecated, use the isConfigurationValid() method instead.
	 */
	@Deprecated
	public boolean configurationIsValid() {
		return isConfigurationValid();
	}

	/**
	 * Obtains an error message for the current validation state of the DataSource.
	 * <br> If the current state is valid, then null will be returned.
	 *
	 * @return The error message for the current validation state, or null if the state
	 * of the DataSource is valid.
	 */
	public String getErrorMessage() {
		if (isStateValid(_currentStatus.getState())) {
			return null;
		} else {
			return _currentStatus.getFullStatusMessage();
		}
	}

	/**
	 * Obtains a state message for the current validation state of the DataSource.
	 * <br> If the current state is not valid, then null will be returned.
	 *
	 * @return The state message for the current validation state, or null if the state
	 * of the DataSource is invalid.
	 */
	public String getStateMessage() {
		if (isStateValid(_currentStatus.getState())) {
			return _currentStatus.getFullStatusMessage();
		} else {
			return null;
		}
	}

	/**
	 * Utility method that returns the driver used by this TDataSource, if available.
	 * <br>If the Driver has not been found, then this will return null.
	 * <br>This method will not attempt to find the Driver if it has not been found - the Driver is only found during validation.
	 * @return The Driver used by this TDataSource.
	 */
	public Driver getDriver() {
		return _driver;
	}

	/**
	 * Utility method that returns an array of supported connection methods.
	 * 
	 * @return array of connection methods.
	 */
	public static String[] getConnectionMethods() {
		ConnectionCheck[] values = ConnectionCheck.values();
		List<String> result = new ArrayList<String>();
		for (ConnectionCheck value : values) {
			if (value != ConnectionCheck.INVALID) {
				result.add(value.toString());
			}
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Returns a description of the outcome of the SQL test when using this data source.
	 * 
	 * @return the result set as a string
	 * @deprecated Method use is deprecated, use getDatabaseStatus().getSQLResults() instead.
	 */
	@Deprecated
	public String getSQLResultString() {
		return getDatabaseStatus().getSQLResults();
	}

	/*
	********************************************************************************** 
	* Methods that interact with the JDBC world.
	**********************************************************************************
	*/

	/**
	 * Returns the status for this data source.
	 * <p>The status will contain any results from the SQL test, or error messages where SQL test or connection failed.
	 *
	 * @return The current status of this data source.
	 */
	public DatabaseStatus getDatabaseStatus() {
		return _currentStatus;
	}

	/**
	 * Utility method to give this TDataSource something to call to create new connections and test them.
	 * <br>This method will first attempt to determine if this TDataSource can be used.
	 * <br>If it can, then this method will attempt to create a connection, and executes the Test SQL as a prepared statement.
	 * <br>The results of the execution are recorded in the status.
	 *
	 * @return The current status of this data source.
	 */
	public DatabaseStatus performConnectionTest() {
		if (!isConfigurationValid()) {
			return _currentStatus;
		}
		try (Connection conn = getConnection())
		{
			executeTestSQL(conn);
		} catch (SQLException e) {
			_currentStatus.setState(DatabaseStatus.State.VALIDATED_CONNECTION_FAILED, e);
		}
		return _currentStatus;
	}

	/**
	 * <br>Executes the Test SQL for this TDataSource instance.
	 * <br>The results/failure of the execution are recorded in the status.
	 * @param conn an opened connection.
	 */
	private void executeTestSQL(Connection conn) {
		// A statement that returns a result set and one that returns an update count both mark the
		// data source VALIDATED_WITH_CONNECTION. The ResultSet is closed after setResultSet, so
		// the status must read it at that point.
		try (PreparedStatement ps = conn.prepareStatement(_testSql)) {
			boolean isResultSet = ps.execute();
			if (isResultSet) {
				try (ResultSet rs = ps.getResultSet()) {
					_currentStatus.setResultSet(rs);
					_currentStatus.setState(DatabaseStatus.State.VALIDATED_WITH_CONNECTION);
				}
			} else {
				int updateCount = ps.getUpdateCount();
				_currentStatus.setUpdateCount(updateCount);
				_currentStatus.setState(DatabaseStatus.State.VALIDATED_WITH_CONNECTION);
			} } catch (SQLException e) {
				_currentStatus.setThrowable(e);
				_currentStatus.setState(DatabaseStatus.State.VALIDATED_SQL_TEST_FAILED);
			}
	}

	public void testConnection() {
		this.performConnectionTest();
	}

	@Override
	public int hashCode() {
		int result = 0;

		// Each field is mapped through String.valueOf, so null hashes the same as the text "null",
		// which matches how equals compares these fields. The added constants only offset the
		// terms.
		result += String.valueOf(_url).hashCode();
		result += (String.valueOf(_description).hashCode() + 10);
		result += (String.valueOf(_testSql).hashCode() + 100);
		result += (Objects.hashCode(_connectionCheck) + 1000);
		// The raw parameter map is hashed, but equals compares passwords after decryption. Two
		// equal data sources whose encrypted passwords differ can therefore have different hash
		// codes.
		result += (Objects.hashCode(_connectionParameters) + 10000);

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TDataSource) {
			TDataSource other = (TDataSource) obj;

			// if any one of the 'hard' differences is found, entirely different sources
			if (!String.valueOf(this._url).equals(String.valueOf(other._url))) {
				return false;
			}
			if (!String.valueOf(this._description).equals(String.valueOf(other._description))) {
				return false;
			}
			if (!String.valueOf(this._testSql).equals(String.valueOf(other._testSql))) {
				return false;
			}
			if (this._connectionCheck != other._connectionCheck) {
				return false;
			}
			if (!compareMaps(this._connectionParameters, other._connectionParameters)) {
				return false;
			}
			return true;
		}
		return false;
	}

	String getPassword() {
		return _password;
	}

	/**
	 * Call this method to force re-validation of the state of this DataSource.
	 * <br>This method will invalidate any previous identified State and attempt to evaluate if this DataSource
	 * can be used.
	 * <br>The validate method steps through various possible issues with the setup of this DataSource, such
	 * as ensuring certain fields are entered (URL and Test SQL most importantly), and checking if a suitable
	 * JDBC Driver can be found for the supplied URL.
	 */
	void revalidate() {
		this.validate();
	}

	private boolean isStateValid(DatabaseStatus.State state) {
		switch (state) {
			case VALIDATED_NO_CONNECTION:
			case VALIDATED_WITH_CONNECTION:
				return true;
			default:
				return false;
		}
	}

	private static boolean compareMaps(Map<String, String> m1, Map<String, String> m2) {
		if (m1 == null) {
			return m2 == null;
		}
		if (m2 == null || m1.size() != m2.size()) {
			return false;
		}

		// if the password entries are encrypted strings, they will differ
		// the decrypted passwords must be the same
		boolean dontForgetToReplaceUnencryptedPasswords = false;
		String m1pwd = getDriverPropertyFromMap(m1, PASSWORD_KEY);
		String m2pwd = getDriverPropertyFromMap(m2, PASSWORD_KEY);
		// Two encrypted strings for the same password can differ, so when the stored strings
		// differ they are decrypted and compared as plaintext. If decryption fails, the maps are
		// treated as unequal.
		if (m1pwd != null && m2pwd != null && !m1pwd.equals(m2pwd)) {
			try {
				String m1pwdDec = new String(IPasswordEncryptor.TRACE_ENCRYPTOR.decrypt(m1pwd));
				String m2pwdDec = new String(IPasswordEncryptor.TRACE_ENCRYPTOR.decrypt(m2pwd));
				if (!m1pwdDec.equals(m2pwdDec)) {
					return false;
				}
				// they are the same; need to replace the passwords with unencrypted versions
				// so that does not get in the way of rest of the checking
				dontForgetToReplaceUnencryptedPasswords = true;
				// The plaintext values are written into both caller maps for the whole-map equals
				// below and restored afterwards. This mutates the instances' own parameter maps,
				// and the restore runs only on the normal path. The put uses the lowercase key
				// even when the value was found under the uppercase one.
				m1.put(PASSWORD_KEY, m1pwdDec);
				m2.put(PASSWORD_KEY, m2pwdDec);
			} catch (EncryptionException ignore) {
				return false;
			}
		}
		boolean mapsEqual = m1.equals(m2);

		if (dontForgetToReplaceUnencryptedPasswords) {
			m1.put(PASSWORD_KEY, m1pwd);
			m2.put(PASSWORD_KEY, m2pwd);
		}
		return mapsEqual;
	}

	/**
	 * Validate the current state of this datasource.
	 */
	private void validate() {
		// Every call starts from NOT_VALIDATED and ends in exactly one other state. The checks run
		// in a fixed order: URL, test SQL, connection check, then driver. The first failing check
		// decides the state reported.
		_currentStatus.setState(DatabaseStatus.State.NOT_VALIDATED);
		// the order in which these checks are made defines what the user sees.

		// URL must not be blank
		if (StringUtils.isValueNotSpecified(_url)) {
			_currentStatus.setState(DatabaseStatus.State.INVALID_MISSING_URL);
		} else if (StringUtils.isValueNotSpecified(_testSql)) {
			_currentStatus.setState(DatabaseStatus.State.INVALID_MISSING_TEST_SQL);
		} else if (_connectionCheck == ConnectionCheck.INVALID) {
			_currentStatus.setState(DatabaseStatus.State.INVALID_CONNECTION_CHECK);
		} else {
			try {
				if (_driverProvider != null) {
					// The driver is looked up only here, so getDriver() keeps returning the last
					// driver found until validate() succeeds again. On failure the previous
					// _driver value is left unchanged.
					_driver = _driverProvider.getDriver(_url);
				} else {
					_driver = DriverManager.getDriver(_url);
				}
				_currentStatus.setState(DatabaseStatus.State.VALIDATED_NO_CONNECTION);
			} catch (SQLException exception) {
				_currentStatus.setThrowable(exception);
				_currentStatus.setState(DatabaseStatus.State.INVALID_MISSING_DRIVER);
			}
		}

	}

	/**
	 * Connects to the datasource given a username and password.
	 *
	 * @param connectionParameters the connection parameters
	 * @param username the username
	 * @param password the password
	 * @return the connection
	 * @throws SQLException on Errors
	 */
	private Connection getConnection(Map<String, String> connectionParameters, String username,
			String password) throws SQLException {

		// Only VALIDATED_* states get through this switch. A NOT_VALIDATED state is rejected
		// rather than revalidated, so configuration setters that skip validate() (description,
		// name) have no effect on this gate.
		switch (_currentStatus.getState()) {
			case INVALID_MISSING_DRIVER:
			case INVALID_MISSING_URL:
			case INVALID_MISSING_TEST_SQL:
			case INVALID_MISSING_USER_CREDENTIALS:
			case INVALID_INCORRECT_USER_CREDENTIALS:
			case NOT_VALIDATED:
			case INVALID_CONNECTION_CHECK:
				throw new IllegalStateException("Cannot attempt connection: " + _currentStatus.getState().getMessage());
		}

		// For any URL starting with jdbc:oracle, matched case-insensitively, fixedString=true is
		// written into the map passed in. When it comes from getConnection(), that map is the
		// instance's own _connectionParameters, so the entry stays and later affects equals,
		// hashCode and getConnectionProperties. getConnection(String, String) passes a copy
		// instead.
		if (_url.toLowerCase().startsWith("jdbc:oracle")) {
			connectionParameters.put("fixedString", "true");

		}
		Properties p = new Properties();
		for (Map.Entry<String, String> entry : connectionParameters.entrySet()) {
			// A password found in the parameters is matched case-insensitively and always run
			// through the decryptor, so it must be stored in encrypted form. If decryption fails,
			// an IllegalStateException is thrown rather than an SQLException.
			if (PASSWORD_KEY.equalsIgnoreCase(entry.getKey()) && (entry.getValue() != null))
			{
				try {
					p.setProperty(entry.getKey(), new String(IPasswordEncryptor.TRACE_ENCRYPTOR.decrypt(entry.getValue())));
				} catch (EncryptionException e) {
					throw new IllegalStateException("Failed to Decrypt password", e);
				}
			} else if (entry.getValue() == null) {
				p.setProperty(entry.getKey(), "");
			} else {
				p.setProperty(entry.getKey(), entry.getValue());
			}
		}
		// an explicit username/password takes priority over the parameters
		if (username != null) {
			p.setProperty(USERNAME_KEY, username);
		}
		if (password != null) {
			try {
				// The explicit password is also expected in encrypted form and is decrypted before
				// use. The default constructor leaves it null, and in that case any password held
				// in the parameters is used instead.
				p.setProperty(PASSWORD_KEY, new String(IPasswordEncryptor.TRACE_ENCRYPTOR.decrypt(password)));
			} catch (EncryptionException e) {
				throw new IllegalStateException("Failed to Decrypt password", e);
			}
		}

		// Driver.connect returns null when the driver does not accept the URL. That case is turned
		// into an SQLException here so callers never receive a null connection.
		Connection conn = _driver.connect(_url, p);
		if (conn == null) {
			throw new SQLException("Unable to establish a connection using url " + _url);
		}
		try {
			if (StringUtils.isValueSpecified(_onConnectSQL)) {
				try (PreparedStatement ps = conn.prepareStatement(_onConnectSQL)) {
					ps.execute();

				}
			}
		} catch (Exception e) {
			conn.close();
			throw new SQLException(
					"Failed to execute the On Connect SQL: '" + e.getMessage() + "'");

		}
		return conn;
	}
}
