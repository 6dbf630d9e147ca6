/*
 * Converts between a TIniFile and the in-memory data source and driver maps. Reading turns each
 * section under the "Data Sources" region into a TDataSource and each section under "Drivers" into
 * a TDriver, keyed by section name. Writing puts each one back as its own section with fixed
 * property keys. Connection parameters are stored as properties prefixed "connection_". Passwords
 * are held encrypted in memory and written wrapped in the %ENC% tag, which reading strips off,
 * while an untagged password found in a file is encrypted on load.
 */
package com.zenvavio.database;

import com.zenvavio.util.OrderedMap;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes data source and driver configurations in INI files.
 */
public class IniFileSerializer
{
    //Properties
    public static final String DATASOURCE_DESCRIPTION = "description";
    public static final String DATASOURCE_URL = "url";
    public static final String DATASOURCE_TEST_SQL = "test_sql";
    public static final String DATASOURCE_CHECK_TIMEOUT = "check_timeout";
    public static final String DATASOURCE_CONNECTION_PREFIX = "connection_";
    public static final String DRIVER_CLASSPATH = "classpath";
    public static final String DRIVER_CLASS = "driver";

    public static final String DATASOURCES_REGION = "Data Sources";
    public static final String ENCRYPTED_PASSWORD_TAG = "%ENC%";

    private static final String DRIVERS_REGION = "Drivers";
    private static final int ENCRYPTED_PWD_TAG_LENGTH = ENCRYPTED_PASSWORD_TAG.length();

    private IniFileSerializer()
    {}

    /**
     * Creates a new INI file with the Data Sources and Drivers nodes.
     *
     * @param f The file.
     * @throws IOException If an error occurs creating a new file.
     */
    public static void createNewDataSourcesFile(File f) throws IOException
    {
        // An existing file is refused rather than overwritten; if createNewFile returns false,
        // nothing is written and no error is raised.
        if (f.exists())
        {
            throw new IOException("File already exists, " + f.getAbsolutePath());
        }
        if (f.createNewFile())
        {
            TIniFile iniFile = new TIniFile();
            iniFile.setFileName(f.getAbsolutePath());
            iniFile.putRegion(DATASOURCES_REGION);
            iniFile.putRegion(DRIVERS_REGION);
            iniFile.write();
        }
    }

    /**
     * Each section name in the data sources region becomes the map key for the data source built
     * from that section's properties.
     */
    public static DataSourcesMap getDataSources(TIniFile file) throws IniFileException, UnknownPropertyException
    {
        String[] sourceNames = file.getAllSections(DATASOURCES_REGION);
        DataSourcesMap sources = new DataSourcesMap();
        for (String name : sourceNames)
        {
            OrderedMap props = file.getAllProperties(DATASOURCES_REGION, name);
            TDataSource ds = getDataSourceFromProperties(props);
            sources.put(name, ds);
        }
        return sources;
    }

    /**
     * The region is put before any section. A null data source throws partway through, after
     * earlier data sources have already been added to the file object.
     */
    public static void setDataSources(TIniFile file, TDataSources dataSources) throws IniFileException
    {
        file.putRegion(DATASOURCES_REGION);
        for (int i = 0; i < dataSources.getDataSourceCount(); i++)
        {
            TDataSource ds = dataSources.getDataSource(i);
            if (ds == null)
            {
                throw new IllegalStateException("Datasource cannot be null");
            }
            String dsName = dataSources.getDataSourceNameAt(i);

            setDataSource(file, dsName, ds);
        }
    }

    public static DriversMap getDrivers(TIniFile file) throws IniFileException, UnknownPropertyException
    {
        String[] driverNames = file.getAllSections(DRIVERS_REGION);
        DriversMap driversMap = new DriversMap();
        for (String name : driverNames)
        {
            OrderedMap props = file.getAllProperties(DRIVERS_REGION, name);
            TDriver driver = getDriverFromProperties(props);
            driver.setName(name);
            // The name was just set to the section name, so put's rename branch is not taken and
            // the driver is simply appended.
            driversMap.put(driver.getName(), driver);
        }
        return driversMap;
    }

    /**
     * Drivers are written in the index order of dataSources, each under the name stored at the
     * same index.
     */
    public static void setDrivers(TIniFile file, TDataSources dataSources) throws IniFileException
    {
        file.putRegion(DRIVERS_REGION);
        for (int i = 0; i < dataSources.getDriverCount(); i++)
        {
            TDriver driver = dataSources.getDriver(i);
            String driverName = dataSources.getDriverNameAt(i);
            setDriver(file, driverName, driver);
        }
    }

    /**
     * Any key outside the known set throws UnknownPropertyException, so one stray property fails
     * the whole load. Connection parameters go into a HashMap, so their file order is not kept,
     * and a repeated key keeps its last value.
     */
    private static TDataSource getDataSourceFromProperties(OrderedMap props) throws UnknownPropertyException, IniFileException
    {
        TDataSource ds = new TDataSource();
        Map<String, String> connectionParams = new HashMap<String, String>();
        for (int i = 0; i < props.size(); i++)
        {
            String prop = props.getKeyAt(i);
            String value = (String) props.get(i);

            if (prop.equals(DATASOURCE_CHECK_TIMEOUT))
            {
                ds.setCheckConnectionMethod(value);
            }
            else if (prop.equals(DATASOURCE_DESCRIPTION))
            {
                ds.setDescription(value);
            }
            else if (prop.equals(DATASOURCE_TEST_SQL))
            {
                ds.setTestSql(value);
            }
            else if (prop.equals(DATASOURCE_URL))
            {
                ds.setURL(value);
            }
            else if (prop.startsWith(DATASOURCE_CONNECTION_PREFIX))
            {
                // Strips the prefix, e.g. "connection_loginTimeout" gives the parameter name
                // "loginTimeout".
                String connectionParam = prop.substring(DATASOURCE_CONNECTION_PREFIX.length());
                if (TDataSource.isUsernameKey(connectionParam))
                {
                    // Any key TDataSource accepts as a username is stored under the single name
                    // "user".
                    connectionParams.put("user", value);
                }
                else if (TDataSource.isPasswordKey(connectionParam))
                {
                    // Stored passwords are kept in encrypted form under "password", whatever
                    // spelling the file used.
                    connectionParams.put("password", getEncryptedPassword(value));
                }
                else
                {
                    connectionParams.put(connectionParam, value);
                }
            }
            else
            {
                throw new UnknownPropertyException(prop);
            }
        }
        // Connection parameters are set once, after every property has been seen.
        ds.setConnectionParameters(connectionParams);
        return ds;
    }

    /**
     * Returns the encrypted form of a stored password, or null for null or empty input. Wrapping
     * the whole value in tags marks it as already encrypted.
     */
    private static String getEncryptedPassword(String password) throws IniFileException
    {
        if (password != null && password.length() != 0)
        {
            // check for existing encrypted password, return if it exists
            if (password.length() > ENCRYPTED_PWD_TAG_LENGTH * 2 && password.startsWith(ENCRYPTED_PASSWORD_TAG) && password.endsWith(ENCRYPTED_PASSWORD_TAG))
            {
                // The length check needs at least one character between the tags. For example,
                // "%ENC%abc%ENC%" has 13 characters, more than 10, and returns "abc" unchanged.
                return password.substring(ENCRYPTED_PWD_TAG_LENGTH, password.length() - ENCRYPTED_PWD_TAG_LENGTH);
            }

            try
            {
                // An untagged value is treated as plaintext and encrypted with the shared
                // encryptor, so it is written back in tagged form the next time the file is saved.
                return IPasswordEncryptor.TRACE_ENCRYPTOR.encrypt(password.toCharArray());
            }
            catch (EncryptionException e)
            {
                throw new IniFileException("Could not encrypt password", e);
            }
        }
        return null;
    }

    /**
     * Writes one data source section. Its password value is assumed to already be encrypted, as
     * the reader leaves it.
     */
    private static void setDataSource(TIniFile file, String dsName, TDataSource ds) throws IniFileException
    {
        file.putSection(DATASOURCES_REGION, dsName);
        file.putProperty(DATASOURCES_REGION, dsName, DATASOURCE_CHECK_TIMEOUT, ds.getCheckConnectionMethod());
        file.putProperty(DATASOURCES_REGION, dsName, DATASOURCE_DESCRIPTION, ds.getDescription());
        file.putProperty(DATASOURCES_REGION, dsName, DATASOURCE_TEST_SQL, ds.getTestSql());
        file.putProperty(DATASOURCES_REGION, dsName, DATASOURCE_URL, ds.getURL());
        Map<String, String> connectionParams = ds.getConnectionParameters();

        for (Map.Entry<String, String> entry : connectionParams.entrySet())
        {
            String newValue = entry.getValue();
            // check if this value is an encrypted password
            if (TDataSource.isPasswordKey(entry.getKey()) && entry.getValue() != null && entry.getValue().length() > 0)
            {
                // Tags mark the value as encrypted so that getEncryptedPassword returns it as is
                // on the next load instead of encrypting it again.
                newValue = ENCRYPTED_PASSWORD_TAG + entry.getValue() + ENCRYPTED_PASSWORD_TAG;
            }

            // Keys are lowercased on write, so "loginTimeout" is read back as "logintimeout".
            file.putProperty(DATASOURCES_REGION, dsName, DATASOURCE_CONNECTION_PREFIX + entry.getKey().toLowerCase(), newValue);
        }
    }

    /**
     * A key that is absent leaves its value null in the TDriver, while any key other than
     * classpath or driver throws.
     */
    private static TDriver getDriverFromProperties(OrderedMap props) throws UnknownPropertyException
    {
        String classpath = null;
        String driverClass = null;
        for (int i = 0; i < props.size(); i++)
        {
            String prop = props.getKeyAt(i);
            String value = (String) props.get(i);

            switch (prop)
            {
                case DRIVER_CLASSPATH:
                    classpath = value;
                    break;
                case DRIVER_CLASS:
                    driverClass = value;
                    break;
                default:
                    throw new UnknownPropertyException(prop);
            }
        }
        return new TDriver(classpath, driverClass);
    }

    /**
     * The section is created before its two properties are put into it.
     */
    private static void setDriver(TIniFile file, String driverName, TDriver driver) throws IniFileException
    {
        file.putSection(DRIVERS_REGION, driverName);
        file.putProperty(DRIVERS_REGION, driverName, DRIVER_CLASSPATH, driver.getClasspath());
        file.putProperty(DRIVERS_REGION, driverName, DRIVER_CLASS, driver.getDriverClassname());
    }

    // =================================================================================================
    // Reading
    // =================================================================================================

    public static TDataSources makeFromIniFile(String fileName) throws IOException, IniFileException, UnknownPropertyException
    {
        // Both overloads only choose how the TIniFile is loaded; the parsing itself is shared in
        // makeFromIni.
        TIniFile file = new TIniFile(fileName);
        return makeFromIni(file);
    }

    public static TDataSources makeFromIniFile(Reader reader) throws IOException, IniFileException, UnknownPropertyException
    {
        TIniFile file = new TIniFile(reader);
        return makeFromIni(file);
    }

    private static TDataSources makeFromIni(TIniFile file) throws IniFileException, UnknownPropertyException
    {
        DataSourcesMap dataSources;
        DriversMap drivers;
        // Only a file with no regions at all gets this shortcut; otherwise both regions are read
        // through getAllSections.
        if (file.getAllRegions().length == 0)
        {
            // an empty file yields empty data source and driver maps
            dataSources = new DataSourcesMap();
            drivers = new DriversMap();
        }
        else
        {
            dataSources = getDataSources(file);
            drivers = getDrivers(file);
        }

        // The data sources and drivers are read independently and joined only here.
        return new TDataSources(dataSources, drivers);
    }
}
