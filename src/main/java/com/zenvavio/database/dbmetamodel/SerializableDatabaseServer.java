package com.zenvavio.database.dbmetamodel;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class providing support for mapping between database driver versioning and database type.
 *
 */
public class SerializableDatabaseServer implements IDatabaseServer  {
    
    // Static fields/initializers
    // ============================================================================================
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SerializableDatabaseServer.class);
    
    // Instance fields
    // ============================================================================================
    
    private DatabaseType    _type;
    private String _name;
    private boolean _supportsCatalog;
    private boolean _supportsSchema;
    private List<Integer>   _supportedMajorVersions;
    private List<Integer>   _supportedMinorVersions;
    private List<Pattern>   _productPatterns;
    private String  _currentSchemaSql;
    private String  _defaultCurrentSchema;
    /**
     * False by default, so both version lists are checked unless this is set.
     */
    private boolean _suppressVersionNumberCheck;
    
    // Constructors
    // ============================================================================================
    
    /**
     * Class constructor.
     */
    public SerializableDatabaseServer() { }

    /**
     * Class constructor.
     * 
     * @param type The type of the database server.
     * @param name The friendly name of the database server.
     * @param supportsCatalog True if the database server supports catalogs; otherwise, false.
     * @param supportsSchema True if the database server supports schemas; otherwise, false.
     * @param productNames The database product names supported by the database server.
     * @param defaultSchemaName The default schema name.
     * @param currentSchemaSQL The SQL statement used to check the current schema.
     */
    SerializableDatabaseServer(
            final DatabaseType type, 
            final String name, 
            final boolean supportsCatalog, 
            final boolean supportsSchema, 
            final List<String> productNames,
            final String defaultSchemaName, 
            final String currentSchemaSQL) {
        // productNames must not be null, or toArray throws NullPointerException. An empty list
        // leaves no patterns, and then isDatabaseType is false for every product. Version lists
        // stay null, which accepts any version.
        setType(type);
        setName(name);
        setSupportsCatalog(supportsCatalog);
        setSupportsSchema(supportsSchema);
        setProductNamePatterns(productNames.toArray(new String[productNames.size()]));
        setDefaultSchema(defaultSchemaName);
        setCurrentSchemaSql(currentSchemaSQL);
    }
    
    // Methods
    // ============================================================================================
    
    // IDatabaseServer methods(s)...
    
    /**
     * Gets the type of the database server.
     * 
     * @return The type of the database server.
     */
    @Override // from IDatabaseServer
    public DatabaseType getType() {
        return _type;
    }
    
    /**
     * Determines if this database server matches the given database metadata.
     * 
     * @param productName The database product's name.
     * @param majorVersion The database version's major number.
     * @param minorVersion The database version's minor number.
     * 
     * @return true if this database server matches the given database metadata; otherwise, false.
     */
    @Override // from IDatabaseServer
    public boolean isDatabaseType(final String productName, final int majorVersion, final int minorVersion) {
    	boolean productMatched = false;
    	boolean versionMatched = false;
    	// Without patterns nothing can match, whatever the versions.
    	if (_productPatterns == null) {
    		return versionMatched;
    	}
    	for (final Pattern pattern : _productPatterns) {
    		// matches() needs the whole name to fit the pattern: "H2" does not match "H2
    		// Database", but "H2.*" does. A null productName throws NullPointerException here once
    		// any pattern exists.
    		final Matcher matcher = pattern.matcher(productName);
    		if (matcher.matches()) {
    			productMatched = true;
                break;
            }
        }

    	if (productMatched) {
	    	// With the flag set, a product match alone is enough and both version numbers are
	    	// ignored.
	    	if (_suppressVersionNumberCheck) {
	    		return productMatched;
	    		
	    	} else {
	    		// Major and minor versions are checked separately, not as pairs. With majors {9,
	    		// 10} and minors {0, 5}, both 10.0 and 9.5 are accepted.
	    		if (isMajorVersionSupported(majorVersion)) {
		    		versionMatched = isMinorVersionSupported(minorVersion);
		    	}
	    	}
    	}
    	return versionMatched;
    }
    
    /**
     * Gets the friendly name of the database server.
     * 
     * @return The friendly name of the database server.
     */
    @Override // from IDatabaseServer
    public String getName() {
        return _name;
    }

    /**
     * Checks if the database server supports catalogs.
     * 
     * @return True if the database server supports catalogs; otherwise, false.
     */
    @Override // from IDatabaseServer
    public boolean supportsCatalog() {
        return getSupportsCatalog();
    }

    /**
     * Checks if the database server supports schemas.
     * 
     * @return True if the database server supports schemas; otherwise, false.
     */
    @Override // from IDatabaseServer
    public boolean supportsSchema() {
        return getSupportsSchema();
    }

    /**
     * Gets the database server's current schema.
     * 
     * @param connection A database connection.
     * 
     * @return The current schema.
     * 
     * @throws SQLException if the current schema cannot be read.
     */
    @Override // from IDatabaseServer
    public String getCurrentSchema(final Connection connection) throws SQLException {
        String result = null;

        // The SQL query, when set, takes precedence; the default schema is used only when no query
        // is configured.
        if (_currentSchemaSql != null) {
            try (final PreparedStatement ps = connection.prepareStatement(_currentSchemaSql)) {
                final ResultSet rs = ps.executeQuery();
                // An empty result throws; it does not fall back to the default schema.
                if (rs.next()) {
                    result = rs.getString(1);
                    
                } else {
                    throw new SQLException("Could not get the current schema from the database.");
                }
            }
            
        } else {
        	result = _defaultCurrentSchema;
        }
        return result;
    }
    
    // Getter(s)/setter(s)...
    
    /**
     * Gets a value indicating whether the database server supports catalogs.
     * 
     * @return True if the database server supports catalogs; otherwise, false.
     */
    public boolean getSupportsCatalog() {
        return _supportsCatalog;
    }

    /**
     * Gets a value indicating whether the database server supports schemas.
     * 
     * @return True if the database server supports schemas; otherwise, false.
     */
    public boolean getSupportsSchema() {
        return _supportsSchema;
    }

    /**
     * Sets the type of the database server.
     * 
     * @param type The type of the database server.
     */
    public void setType(final DatabaseType type) {
        _type = type;
    }
    
    /**
     * Sets the name of the database server.
     * 
     * @param name The name to set for the database server.
     */
    public void setName(final String name) {
        _name = name;    
    }
    
    /**
     * Sets a value indicating whether the database server supports catalogs.
     * 
     * @param supportsCatalog The boolean value indicating whether the database server supports catalogs.
     */
    public void setSupportsCatalog(final boolean supportsCatalog) {
        _supportsCatalog = supportsCatalog;    
    }
    
    /**
     * Sets a value indicating whether the database server supports schemas.
     * 
     * @param supportsSchema The boolean value indicating whether the database server supports schemas.
     */
    public void setSupportsSchema(final boolean supportsSchema) {
        _supportsSchema = supportsSchema;    
    }

    /**
     * Gets the default schema name.
     * 
     * @return The default schema name.
     */
    public String getDefaultSchema() {
        return _defaultCurrentSchema;
    }

    /**
     * Sets the default schema name.
     * 
     * @param defaultSchema The default schema name.
     */
    public void setDefaultSchema(final String defaultSchema) {
        _defaultCurrentSchema = defaultSchema;
    }

    /**
     * Gets the SQL statement used to check the current schema.
     * 
     * @return The SQL statement used to check the current schema.
     */
    public String getCurrentSchemaSql() {
        return _currentSchemaSql;
    }

    /**
     * Sets the SQL statement used to check the current schema.
     * 
     * @param sql The SQL statement used to check the current schema.
     */
    public void setCurrentSchemaSql(final String sql) {
        _currentSchemaSql = sql;
    }
    
    /**
     * Gets the collection of the database product names supported by the database server.
     * 
     * @return The collection of the database product names supported by the database server.
     */
    public String[] getProductNamePatterns() {
    	// Always returns an array, empty when there are no patterns, unlike the version getters,
    	// which return null.
    	if (_productPatterns != null) {
	    	final List<String> names = new ArrayList<>();
	    	for (final Pattern pattern : _productPatterns) {
				names.add(pattern.pattern());
			}
	    	return names.toArray(new String[]{});
    	}
    	return new String[]{};
    }
    
    /**
     * Sets the database product names supported by the database server.
     * 
     * @param productNames The database product names supported by the database server.
     */
    public void setProductNamePatterns(final String ... productNames) {
    	List<Pattern> productPatterns = null;
    	
    	// A null or empty argument clears the patterns, which makes isDatabaseType false for every
    	// product.
    	if (productNames != null && productNames.length > 0) {
    		productPatterns = new ArrayList<>(productNames.length);
            for (final String name : productNames) {
                // An invalid regular expression throws PatternSyntaxException here. The field is
                // assigned only after every pattern compiles, so the previous patterns are kept on
                // failure.
                productPatterns.add(Pattern.compile(name));
            }
        }
    	
    	_productPatterns = productPatterns;
    }
    
    /**
     * Gets the collection of version numbers currently supported by the database server.
     * 
     * @return The collection of the version numbers currently supported by the database server.
     */
    public int[] getSupportedDatabaseMajorVersions() {
        // Returns null, not an empty array, when no major versions are set or the list is empty.
        return getIntegerArray(_supportedMajorVersions);
    }
    
    /**
     * Sets the collection of version numbers currently supported by the database server.
     * 
     * @param versions The new collection of version numbers currently supported by the database server.
     */
    public void setSupportedDatabaseMajorVersions(final int[] versions) {
    	// Null stores null and an empty array stores an empty list; both accept any major version.
    	_supportedMajorVersions = getIntegerList(versions);
    }
    
    /**
     * Gets the collection of version numbers currently supported by the database server.
     * 
     * @return The collection of the version numbers currently supported by the database server.
     */
    public int[] getSupportedDatabaseMinorVersions() {
        // Returns null, not an empty array, when no minor versions are set or the list is empty.
        return getIntegerArray(_supportedMinorVersions);
    }
    
    /**
     * Sets the collection of version numbers currently supported by the database server.
     * 
     * @param versions The new collection of version numbers currently supported by the database server.
     */
    public void setSupportedDatabaseMinorVersions(final int[] versions) {
    	// Null stores null and an empty array stores an empty list; both accept any minor version.
    	_supportedMinorVersions = getIntegerList(versions);
    }
    
    /**
     * Gets the flag used to bypass version number checks used when identifying a database server.
     * 
     * @return The flag used to bypass version number checks.
     */
    public boolean getSuppressVersionNumberCheck() {
    	return _suppressVersionNumberCheck;
    }
    
    /**
     * Sets the flag used to bypass version number checks used when identifying a database server.
     * 
     * @param suppress The flag used to bypass version number checks.
     */
    public void setSuppressVersionNumberCheck(final boolean suppress) {
    	_suppressVersionNumberCheck = suppress;
    }
    
    // Public method(s)...
    
    public void marshall(final OutputStream os) {
        SerializationUtils.serialize((Serializable) this, os);
    }
    
    /**
     * Ignores this instance and returns a new object read from the stream. The cast throws
     * ClassCastException if the stream holds another type.
     */
    public SerializableDatabaseServer unMarshall(final InputStream is) {
        return (SerializableDatabaseServer)SerializationUtils.deserialize(is);
    }


    // Private/internal method(s)...
    
    // A missing or empty list of supported versions accepts any version.
    private boolean isMajorVersionSupported(final int majorVersion) {
    	boolean found = false;
    	if (_supportedMajorVersions != null && !_supportedMajorVersions.isEmpty()) {
    		for (final Integer supportedVersion : _supportedMajorVersions) {
            	if (supportedVersion.intValue() == majorVersion) {
            		found = true;
            		break;
            	}
            }
    		
    	} else {
    		found = true;
    	}
    	return found;
    }
    
    // A missing or empty list of supported versions accepts any version.
    private boolean isMinorVersionSupported(final int minorVersion) {
    	boolean found = false;
    	if (_supportedMinorVersions != null && !_supportedMinorVersions.isEmpty()) {
    		for (final Integer supportedVersion : _supportedMinorVersions) {
            	if (supportedVersion.intValue() == minorVersion) {
            		found = true;
            		break;
            	}
            }
    		
    	} else {
    		found = true;
    	}
    	return found;
    }
    
    /**
     * Null or empty input gives null. Setting an empty array and reading it back therefore returns
     * null.
     */
    private int[] getIntegerArray(final List<Integer> values) {
    	int[] versions = null;
    	if (values != null && !values.isEmpty()) {
	        versions = new int[values.size()];
	        for (int i = 0; i < values.size(); i++) {
	            versions[i] = values.get(i);
	        }
    	}
        return versions;
    }
    
    /**
     * Only null gives null; an empty array gives an empty list. The values are copied, so later
     * changes to the caller's array have no effect.
     */
    private List<Integer> getIntegerList(final int[] values) {
    	List<Integer> list = null;
    	if (values != null) {
        	list = new ArrayList<>(values.length);
        	for (final int value : values) {
        		list.add(value);
			}
    	}
    	return list;
    }
    
}
