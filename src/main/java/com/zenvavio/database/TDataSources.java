/*
 * Keeps an ordered, named registry of TDataSource objects and TDriver entries, and serves as the
 * DriverProvider that each registered data source calls while validating itself. Adding a data
 * source points its driver supplier at this object, and every change to the drivers registers the
 * driver and revalidates all data sources so their states follow the current driver set. Error
 * queries read a data source's validation state and, when its configuration is usable, run a live
 * connection test first. Driver lookup tries DriverManager, then the registered TDriver entries in
 * index order.
 */
package com.zenvavio.database;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Holds a named set of {@link com.zenvavio.database.TDataSource TDataSource}
 * objects, together with the named {@link com.zenvavio.database.TDriver TDriver}
 * objects used to find JDBC drivers for them.
 */

public class TDataSources implements DataSources, DriverProvider
{
	private DataSourcesMap _dataSources = new DataSourcesMap();

	private DriversMap _drivers = new DriversMap();

	/**
	 * Default Constructor.
	 */
	public TDataSources()
	{
	}

	// Attaches the data sources to this provider, registers the drivers and revalidates the data sources
	public TDataSources(DataSourcesMap dataSources, DriversMap drivers)
	{
		// The map passed in is kept as the same object, so the caller's later changes to it show
		// here.
		_dataSources = dataSources;
		for(int i = 0 ; i < _dataSources.size() ; i++)
		{
			// A null entry throws IllegalStateException; entries before it have already been given
			// this provider.
			if(null == _dataSources.get(i))
			{
				throw new IllegalStateException("Datasource does not exist");
			}
			_dataSources.get(i).setDriverSupplier(this);
		}
		_drivers = drivers;

		for(int i = 0 ; i < _drivers.size() ; i++)
		{
			registerDriver(_drivers.get(i));
		}
		// Revalidation runs only after every driver is registered, so each data source's
		// validate() can resolve its URL through getDriver(url) below.
		revalidateDataSources();		
	}

	@Override
	public DataSource getDataSource(String dataSourceName) {

		return _dataSources.get(dataSourceName);
	}

	@Override
	public short getErrorCode(String dataSourceName) {
		TDataSource tds = _dataSources.get(dataSourceName);
		if(tds == null) 
		{
			return NO_SUCH_NAME;
		}
		// Configuration errors return CONFIGURATION_ERROR without touching the database; every
		// other state, NOT_VALIDATED included, falls to the default branch and opens a connection
		// to run the test SQL. For example, a source with no URL returns CONFIGURATION_ERROR,
		// while one whose test SQL throws returns NO_CONNECTION.
		switch(tds.getErrorState())
		{
			case INVALID_CONNECTION_CHECK:
			case INVALID_MISSING_DRIVER:
			case INVALID_MISSING_TEST_SQL:
			case INVALID_MISSING_URL:
			case INVALID_MISSING_USER_CREDENTIALS:
			case INVALID_INCORRECT_USER_CREDENTIALS:
				return CONFIGURATION_ERROR;
			default:
				tds.testConnection();
				// Only VALIDATED_WITH_CONNECTION counts as NO_ERROR; any state not listed here
				// reaches the exception below.
				switch(tds.getErrorState())
				{
					case VALIDATED_CONNECTION_FAILED:
					case VALIDATED_NO_CONNECTION:
					case VALIDATED_SQL_TEST_FAILED:
						return NO_CONNECTION;
					case VALIDATED_WITH_CONNECTION:
						return NO_ERROR;
				}
				throw new IllegalStateException("Unknown error state: " + tds.getErrorState());
		}
	}
	
	@Override
	public String[] getDataSourceNames() {
		String[] dataSourceNames = new String[_dataSources.size()];
		for(int i = 0; i < dataSourceNames.length; i++)
		{
			dataSourceNames[i] = _dataSources.getNameAt(i);
		}
		return dataSourceNames;
	}

	@Override
	public String getErrorMessage(String dataSourceName) {		
		// getErrorCode runs a connection test as a side effect, so the message reflects that test,
		// and it is null when the test left the data source in a valid state.
		short errorCode = getErrorCode(dataSourceName);
		if(errorCode == NO_SUCH_NAME) {
			return "Name '"+dataSourceName+"' is unrecognized";
		}
		TDataSource tDataSource = _dataSources.get(dataSourceName);
		if(tDataSource == null) {
			throw new NullPointerException("Datasource cannot be determined "+dataSourceName); 	
		}
		return tDataSource.getErrorMessage();
	}		

	@Override
	public boolean connectionIsValid(String dataSourceName, Connection connection) {
		
		if(_dataSources.get(dataSourceName) == null) {
			throw new NullPointerException("Datasource cannot be determined "+dataSourceName); 	
			
		}
		return _dataSources.get(dataSourceName).isConnectionValid(connection);
	}

	
	/**
	 * The driver provider interface for TDataSource.getConnection.
	 * The alias is ignored; the driver is looked up by URL.
	 */
	@Override
	public Driver getDriver(String alias, String url) throws SQLException {
		return getDriver(url);
	}

	@Override
	public Driver getDriver(String url) throws SQLException {
		try
		{
			// Only a DriverManager failure leads to the scan; the first registered driver that
			// accepts the URL wins, and a driver that cannot be loaded or queried is skipped so
			// the remaining ones are still tried.
			return DriverManager.getDriver(url);
		}
		catch(SQLException ignore)
		{
			for(int i = 0 ; i < _drivers.size() ; i++)
			{
				TDriver driver = _drivers.get(i);
				try
				{
					Driver sqlDriver = driver.getDriverInstance();
					if(sqlDriver.acceptsURL(url))
					{
						return sqlDriver;
					}
				}
				catch(ClassNotFoundException ignored)
				{
				}
				catch (InstantiationException ignored) {
				} catch (MalformedURLException ignored) {
				} catch (SQLException ignored) {
				} catch (IllegalAccessException ignored) {
				}
			}
			throw new SQLException("No suitable driver found.");
		}
	}
	
	@Override
	public Driver getDriverForURL(String url) throws SQLException {
		return getDriver(url); 
	}
	
	/**
	 * Keyed by the data source's own name; no revalidation happens here, so its state stays as its
	 * last validate() left it until a setter or a driver change runs another.
	 */
	public void add(TDataSource dataSource) {
		_dataSources.put(dataSource.getName(), dataSource);
		dataSource.setDriverSupplier(this);
	}
	
	public void add(int index, TDataSource dataSource) {
		_dataSources.insert(index, dataSource.getName(), dataSource);
		dataSource.setDriverSupplier(this);
	}
	
	public void put(String dataSourceName, TDataSource dataSource) {
		_dataSources.put(dataSourceName, dataSource);
		// The key becomes the data source's name, so getName() matches the key it is stored under.
		dataSource.setName(dataSourceName);
		dataSource.setDriverSupplier(this);
	}

	/**
	 * Adding, inserting, replacing or removing a driver revalidates all data sources, since the
	 * change can make a URL resolve or stop resolving.
	 */
	public void put(String driverName, TDriver driver) {
		_drivers.put(driverName, driver);
		registerDriver(driver);
		revalidateDataSources();
	}

	public void insert(int index, String dataSourceName, TDataSource dataSource) {
		_dataSources.insert(index, dataSourceName, dataSource);
		dataSource.setDriverSupplier(this);
	}

	public void insert(int index, String driverName, TDriver driver) {
		_drivers.insert(index, driverName, driver);
		registerDriver(driver);
		revalidateDataSources();
	}

	public void replace(int index, TDataSource dataSource) {
		_dataSources.replace(index, dataSource);
		dataSource.setDriverSupplier(this);
	}

	public void replace(int index, TDriver driver) {
		_drivers.replace(index, driver);
		registerDriver(driver);
		revalidateDataSources();
	}

	public void removeDataSource(String dataSourceName) {
		// The removed data source keeps this object as its driver supplier.
		_dataSources.remove(dataSourceName);
	}

	public void removeDriver(String driverName) {
		_drivers.remove(driverName);
		revalidateDataSources();
	}

	public void removeAllDataSources() {
		_dataSources.removeAll();
	}
	
	public void removeAllDrivers() {
		_drivers.removeAll();
		revalidateDataSources();
	}

	public int indexOf(TDataSource dataSource) {
		return _dataSources.indexOf(dataSource);
	}
	
	public int indexOf(TDriver driver) {
		return _drivers.indexOf(driver);
	}
	
	public int indexOfDataSourceName(String name) {
		return _dataSources.indexOfName(name);
	}
	

	public int indexOfDriverName(String name) {
		return _drivers.indexOfName(name);
	}
	

	public int getDataSourceCount() {
		return _dataSources.size();
	}
	
	public int getDriverCount() {
		return _drivers.size();
	}
	
	public TDataSource getDataSource(int index) {
		return _dataSources.get(index);
	}
	
	public TDriver getDriver(int index) {
		return _drivers.get(index);
	}
	
	public TDriver getTDriver(String name) {
		return _drivers.get(name);
	}

	public String getDataSourceNameAt(int index) {
		return _dataSources.getNameAt(index);
	}
	
	public String getDriverNameAt(int index) {
		return _drivers.getNameAt(index);
	}
	
	public String[] getDriverNames() {
		return _drivers.getNames();
	}
	
	
	// Creates the driver instance of a valid TDriver
	private void registerDriver(TDriver driver)
	{
		try
		{
			// Only a valid driver is instantiated here; an invalid one is stored but first created
			// during a getDriver scan. Checked loading errors become RuntimeException, so the
			// constructor, put, insert and replace fail on a valid driver whose class cannot be
			// loaded.
			if(driver.isValid())
			{
				driver.getDriverInstance();
			}
		}
		catch(ClassNotFoundException impossible)
		{
			throw new RuntimeException(impossible);
		}
		catch(MalformedURLException impossible)
		{
			throw new RuntimeException(impossible);
		}
		catch(IllegalAccessException impossible)
		{
			throw new RuntimeException(impossible);
		}
		catch(InstantiationException impossible)
		{
			throw new RuntimeException(impossible);
		}		
	}

	
	// Revalidates every data source, e.g. after the set of drivers has changed
	private void revalidateDataSources()
	{
		for(int i = 0 ; i < _dataSources.size() ; i++)
		{
			// A null entry throws IllegalStateException; entries before it have already been
			// revalidated.
			if(null == _dataSources.get(i))
			{
				throw new IllegalStateException("Datasource cannot be null");
			}
			_dataSources.get(i).revalidate();
		}	
	}	
}
