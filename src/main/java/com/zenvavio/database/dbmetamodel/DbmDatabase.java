package com.zenvavio.database.dbmetamodel;

import com.zenvavio.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node "Database" type in tree model.
 * 
 *   
 * @see     com.zenvavio.database.dbmetamodel.DbmNode
 */
public class DbmDatabase extends DbmNode
{
    //--------------------------------------------------------------------------
    //------------------------>   Types    <-------------------------------------
    //--------------------------------------------------------------------------
	/** Specifies the tree structure seen by the user. SCHEMAS implies that there are schemas in the tree. */
    public enum Visibility
    {
    	/** tables as nodes below the database */
    	TABLES_ONLY,
    	/** catalogs as nodes below the database */
    	CATALOGS,
    	/** schemas as nodes below the database */
    	SCHEMAS,
    	/** catalogs as nodes below the database, and schemas as nodes below the catalogs */
    	CATALOGS_AND_SCHEMAS
    }

    //--------------------------------------------------------------------------
    //------------------------>   Constants     <--------------------------------
    //--------------------------------------------------------------------------
	public static final Logger LOGGER = LoggerFactory.getLogger("com.ellaria.APP.EXCEPTION.database.metamodel");
	private static final String LOADING_ERROR = "Error loading column data types for table ''{0}''";

    public static final String DBSERVERS = "Servers.txt";
    
    /** Known database servers, in the order they are tried when resolving the database type. */
    private static final Set<IDatabaseServer> KNOWN_SERVERS = new LinkedHashSet<IDatabaseServer>();
  
    /**
     * The order in KNOWN_SERVERS matters. Classes listed in Servers.txt are added before the
     * built-in servers, so resolveDatabaseType tries them first and they can claim a product
     * before any built-in server does.
     */
    static
    {
    	// Additional server classes may be listed, separated by spaces, in the Servers.txt resource
    	try (InputStream fis = DbmDatabase.class.getClassLoader().getResourceAsStream(DBSERVERS))
    	{
    		// A missing Servers.txt resource is not an error; only the built-in servers are
    		// registered then.
    		if (fis != null)
    		{
    	        byte[] bytes = new byte[0];
    	        byte[] readBytes = new byte[1024];
                int count;
    	        // The whole stream is accumulated by regrowing the array on each read. For
    	        // example, 1500 bytes arrive as 1024 and then 476, giving a 1500-byte array.
    	        while ((count = fis.read(readBytes)) > -1)
    	        {
    	            final byte[] newBytes = new byte[bytes.length + count];
    	            System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
    	            System.arraycopy(readBytes, 0, newBytes, bytes.length, count);
    	            bytes = newBytes;
    	        }
    	        // The platform default charset decodes the file, and names are split on single
    	        // spaces only.
    	        String content = new String(bytes);
                String[] serverNames = StringUtils.split(content, " ");
    			IDatabaseServer newServer;
                
                for (String s : serverNames)
                {
                	newServer = null;
                	// Each listed name is tried on its own, so one bad entry is logged and skipped
                	// without stopping the rest or the class initialisation.
                	try
                	{
                    	Class clazz = Class.forName(s);
                    	// The check is made before instantiation, so classes of other types are
                    	// never constructed.
                    	if (IDatabaseServer.class.isAssignableFrom(clazz))
                    	{
                    		newServer = (IDatabaseServer) clazz.newInstance();
                    		// KNOWN_SERVERS is a set, so a server equal to one already present is
                    		// not added twice. Its insertion position stays where it was first
                    		// added.
                    		KNOWN_SERVERS.add(newServer);
                    	}
                    	else
                    		LOGGER.error("Servers.txt: '{}' not instance of IDatabaseServer.", s);
                	}
                	catch (ClassNotFoundException e)
                	{
                		LOGGER.error("Servers.txt: Server class '{}' not found.", s);
                	}
                	catch (InstantiationException e)
                	{
                		LOGGER.error("Servers.txt: '{}' instantiation exception: {}.", s, e.getMessage());
                	}
                	catch (IllegalAccessException e)
                	{
                		LOGGER.error("Servers.txt: '{}' illegal access exception: {}.", s, e.getMessage());
                	}
                }
    		}
    	}
    	catch (IOException e)
    	{
    		LOGGER.error("IO exception reading/closing 'Servers.txt'.");
    	}
        KNOWN_SERVERS.add(new IDatabaseServer.DB2());
        KNOWN_SERVERS.add(new IDatabaseServer.MicrosoftSQLServer());
        KNOWN_SERVERS.add(new IDatabaseServer.MySQL());
        KNOWN_SERVERS.add(new IDatabaseServer.Oracle());
        KNOWN_SERVERS.add(new IDatabaseServer.SybaseASE());
        KNOWN_SERVERS.add(new IDatabaseServer.H2());
        KNOWN_SERVERS.add(new IDatabaseServer.Derby());
    }

    /** Table types loaded into the tree. */
    private static final String[] TAB_TYPES =new String[] { "TABLE", "VIEW" };
    
    //--------------------------------------------------------------------------
    //------------->     Column headers in JDBC metadata   <--------------------
    //--------------------------------------------------------------------------
    
    public static final String GETCATALOGS_NAME_COL = "TABLE_CAT";
    public static final String GETSCHEMAS_NAME_COL = "TABLE_SCHEM";
    public static final String GETSCHEMAS_CATALOG_COL = "TABLE_CATALOG";
    public static final String GETTABLES_NAME_COL = "TABLE_NAME";
    public static final String GETTABLES_TYPE_COL = "TABLE_TYPE";
    public static final String GETCOLUMNS_NAME_COL = "COLUMN_NAME";
    public static final String GETPROCEDURES_CATALOG_COL = "PROCEDURE_CAT";
    public static final String GETPROCEDURES_NAME_COL = "PROCEDURE_NAME";
    public static final String GETPROCEDURES_REMARKS_COL = "REMARKS";
    public static final String GETPROCEDURES_TYPE_COL = "PROCEDURE_TYPE";
    /** {@link DatabaseMetaData#getProcedureColumns(String, String, String, String)} **/
    public static final String GETPROCCOL_PROCNAME_COL = "PROCEDURE_NAME";
    public static final String GETPROCCOL_COLNAME_COL = "COLUMN_NAME";
    public static final String GETPROCCOL_TYPE_COL = "COLUMN_TYPE";
    public static final String GETPROCCOL_DATATYPE_COL = "DATA_TYPE";
    public static final String GETPROCCOL_TYPENAME_COL = "TYPE_NAME";
    public static final String GETPROCCOL_NULLABLE_COL = "NULLABLE";
    public static final String GETPROCOL_REMARKS_COL = "REMARKS";
    
    /**
     * This is a column index rather than a label. The fifth column of getTables is REMARKS.
     */
    public static final int GETTABLES_REMARKS_COL = 5;
    
    //--------------------------------------------------------------------------
    //------------->     Arrays represents TreeRoutes     <-------------------
    //--------------------------------------------------------------------------

    public static final short CATALOG_LEVEL = 1;
    public static final short SCHEMA_LEVEL = 2;
    public static final short TABLE_LEVEL = 3;
    public static final short COLUMN_LEVEL = 4;

    /**
     * Each route lists the node levels from the top down and is padded with 0 to a length of four.
     * For example, TABLES_ONLY gives {3, 4, 0, 0}.
     */
    private static final short[] CAT_AND_SCH_ROUTE =
        { CATALOG_LEVEL, SCHEMA_LEVEL, TABLE_LEVEL, COLUMN_LEVEL};
    private static final short[] CAT_ROUTE =
        { CATALOG_LEVEL, TABLE_LEVEL, COLUMN_LEVEL, 0 };
    private static final short[] SCH_ROUTE = 
        { SCHEMA_LEVEL, TABLE_LEVEL, COLUMN_LEVEL, 0 };
    private static final short[] TAB_ROUTE = 
        { TABLE_LEVEL, COLUMN_LEVEL, 0, 0 };

    //--------------------------------------------------------------------------
    //------------------------>   Members    <----------------------------------
    //--------------------------------------------------------------------------

    
    /** JDBC connection for rebuild capability */
    private Connection _connection;
    /** JDBC metadata */
    private DatabaseMetaData _metaData;
    /** Indicates whether the DbmDatabase has revealed the schemas above the table to the user */
    private boolean _revealCatalogsAndSchemas;
	/** if true, we were asked by the caller to show catalogs and schemas */
	private boolean _askedToRevealCatalogsAndSchemas;
    /** The tree structure, i.e., nodes seen by the user */
    private Visibility _treeLevels = Visibility.TABLES_ONLY;

    /** The database vendor, i.e., "DB2" */
    private IDatabaseServer _dbServer;

	/** The current catalog of the JDBC connection. */
	private String _currentCatalog = null;
	/** The current schema of the JDBC connection. */
	private String _currentSchema = null;

	/**
	 * Create DbmDatabase from a JDBC connection.
	 * Catalogs and schemas are revealed in the tree if asked for, or if the database server
	 * supports them but the connection has no current catalog or schema.
	 * @param connection JDBC connection
	 * @param revealCatalogsAndSchemas Whether you want to display the catalogs and schemas as nodes of the tree
	 * @throws SQLException
	 */
	public DbmDatabase(Connection connection, boolean revealCatalogsAndSchemas) throws SQLException
	{
		super(null, null);
		_askedToRevealCatalogsAndSchemas = revealCatalogsAndSchemas;
	    _metaData = connection.getMetaData();
	    _connection = connection;
	    
	    // The server type must be resolved first, because the current schema and the catalog and
	    // schema support checks below are all delegated to it.
	    _dbServer = resolveDatabaseType(_metaData);
	    // Cache the currently driving Catalog, Schema
	    _currentCatalog = loadCatalog(_connection);
	    _currentSchema = _dbServer.getCurrentSchema(_connection);
	    
        // Modify display visibility if the caller has explicitly asked to, or if the database
        // server supports catalogs or schemas but the connection has not been assigned a
        // current catalog or schema.
		boolean supportsCatalog = _dbServer.supportsCatalog();
		boolean supportsSchema = _dbServer.supportsSchema();
        // Catalogs and schemas are revealed even when the caller did not ask, whenever the server
        // supports them but the connection has no current one. Without a current catalog or
        // schema, a TABLES_ONLY tree would have nothing to scope its table lookups.
        _revealCatalogsAndSchemas = revealCatalogsAndSchemas ||
        	(supportsCatalog && _currentCatalog == null) ||
        	(supportsSchema && _currentSchema == null); 
		if (_revealCatalogsAndSchemas)
        {
    		// A server that supports neither catalogs nor schemas still ends up with SCHEMAS once
    		// revealing is asked for.
    		if (supportsCatalog)
    			_treeLevels = supportsSchema ? Visibility.CATALOGS_AND_SCHEMAS : Visibility.CATALOGS;
    		else
    			_treeLevels = Visibility.SCHEMAS;
        }
	}
	
	//--------------------------------------------------------------------------
	//------------------------>   Methods    <---------------------------------
	//--------------------------------------------------------------------------
	
    /** Get the database server the connection points to. */
    public IDatabaseServer getVendorID() { return _dbServer; }
    
    /** Indirectly return JDBC connections of this model. */
    public Connection getConnection() { return _connection; }

    /** JDBC metadata */
    public DatabaseMetaData getDatabaseMetaData() { return _metaData; }
    
    /** Whether the constructor was asked to reveal catalogs and schemas. */
    public boolean wasAskedToRevealCatalogsAndSchemas()
    {
    	return _askedToRevealCatalogsAndSchemas;
    }
    
    /** Could be true even if constructor arg was false if DBMS demands it. */
    public boolean isRevealCatalogsAndSchemas()
    {
    	return _revealCatalogsAndSchemas;
    }
    
    /** The tree structure, i.e., nodes seen by the user */
    public Visibility treeLevels() { return _treeLevels; }
    
	/** Return the route that defines the structure of the metamodel for this DBMS. */
    public short[] getTreeRoute()
    {
        switch (_treeLevels)
        {
            case TABLES_ONLY: return TAB_ROUTE;
            case SCHEMAS: return SCH_ROUTE;
            case CATALOGS: return CAT_ROUTE;
            // CATALOGS_AND_SCHEMAS, the only remaining value, maps here.
            default: return CAT_AND_SCH_ROUTE;
        }
    }
    
	/**
	 * This works only when tables hang directly below the database. In every other layout it
	 * throws instead of returning an empty list.
	 */
	public List<DbmTable> getTables()
	{
		if (_treeLevels == Visibility.TABLES_ONLY)
			return getChildrenOfType(DbmTable.class);
		throw new IllegalStateException("DbmDatabase cannot support getTables in this model");
	}
	
	public List<DbmSchema> getSchemas()
	{
		if (_treeLevels == Visibility.SCHEMAS)
			return getChildrenOfType(DbmSchema.class);
		throw new IllegalStateException("DbmDatabase cannot support getSchemas in this model");
	}

	public List<DbmCatalog> getCatalogs()
	{
		if (_treeLevels == Visibility.CATALOGS_AND_SCHEMAS ||
            _treeLevels == Visibility.CATALOGS)
			return getChildrenOfType(DbmCatalog.class);
		throw new IllegalStateException("DbmDatabase cannot support getCatalogs in this model");
	}
	
	public DbmCatalog getCatalog(String catalogName)
	{
		String[] nameToken = splitName(catalogName);
		// Only a single-token name can match a catalog. Any dotted name returns null.
		if (nameToken.length == 1 && (_treeLevels == Visibility.CATALOGS_AND_SCHEMAS || _treeLevels == Visibility.CATALOGS))
        {
        	for (DbmCatalog catalog:getCatalogs())
        		if (catalog.getName().equals(catalogName))
        			return catalog;
        }
        return null;
	}
	
    public DbmSchema getSchema(String schemaName)
    {
    	String[] nameToken = splitName(schemaName);
    	final int nTokens = nameToken.length;
    	
        if (_treeLevels == Visibility.CATALOGS_AND_SCHEMAS)
        {
        	String catToken;
        	String schToken;
        	
            // With catalogs and schemas, "SCH" resolves against the current catalog and "CAT.SCH"
            // names both. Three or more tokens return null.
            switch (nTokens)
            {
       	        case 1:
       	        	catToken = _currentCatalog; schToken = nameToken[0];
       	        	break;
       	        case 2:
       	        	catToken = nameToken[0]; schToken = nameToken[1];
       	        	break;
       	        default:
       	        	return null;
            }
            
            for (DbmCatalog catalog:getCatalogs())
    		{
    			if (catalog.getName().equals(catToken))
    				return catalog.getSchema(schToken);
    		}
        }
        else if (_treeLevels == Visibility.SCHEMAS)
        {
        	// In the SCHEMAS layout, the full unsplit name is compared, so "CAT.SCH" never matches
        	// a schema.
        	for (DbmSchema schema:getSchemas())
        		if (schema.getName().equals(schemaName))
        			return schema;
        }
        
        return null;
    }
    
    private DbmStoredProcedures getStoredProceduresNode()
    {
		DbmStoredProcedures procs = null;
		
	    // Load proper stored procedures depending on schema or catalog level.
	    switch (_treeLevels)
	    {
	    		// Uses Catalog or Schema as arguments.
	    	case CATALOGS:
	    	case CATALOGS_AND_SCHEMAS:
	    		DbmCatalog catalog = getCatalog(_currentCatalog);
	    		if (catalog != null)
	    			procs = catalog.getStoredProcedures(null);

	        case SCHEMAS:
	        	DbmSchema schema = getSchema(_currentSchema);
	        	if (schema != null)
	        		procs = schema.getStoredProcedures();
	        	break;
	    }
	    // a stored procedures list directly below the database takes precedence
	    for (DbmNode s : getChildren())
	    {
	    	if (s instanceof DbmStoredProcedures)
	    		procs = (DbmStoredProcedures)s; 
	    }
	    return procs;
    }
    
	/** Get the stored procedures of the current catalog and schema. */
	public List<DbmStoredProcedure> getStoredProcedures()
	{
		// The result is always a new list, and it is empty when no procedures node is found.
		ArrayList<DbmStoredProcedure> procedures = new ArrayList<DbmStoredProcedure>();
		DbmStoredProcedures procs = getStoredProceduresNode();
		if (procs != null)
			procedures.addAll(procs.getStoredProcedures());
		return procedures;
	}
	
    public DbmTable getTable(String tableName)
    {
    	String[] nameToken = splitName(tableName);
    	final int nTokens = nameToken.length;

        // Resolve case presented as "Catalog.Schema.Table"
    	String catToken = null;
    	String schToken = null;
    	String tabToken = null;
        if (_treeLevels == Visibility.CATALOGS_AND_SCHEMAS)
        {
            // Missing leading parts fall back to the connection's current catalog and schema. For
            // example, "T" means current.current.T, and "CAT..T" leaves the schema empty, so the
            // current schema is used.
            switch (nTokens)
            {
       	        case 1:
       	        	catToken = _currentCatalog; schToken = _currentSchema; tabToken = nameToken[0];
       	        	break;
       	        case 2:
       	        	catToken = _currentCatalog; schToken = nameToken[0]; tabToken = nameToken[1];
       	        	break;
       	        case 3:
       	        	catToken = nameToken[0]; schToken = nameToken[1]; tabToken = nameToken[2];
       	        	if (schToken.length() == 0)
       	        		schToken = _currentSchema;
       	        	break;
       	        default:
       	        	return null;
            }
            
            for (DbmCatalog catalog:getCatalogs())
    		{
    			if (catalog.getName().equals(catToken))
    				return catalog.getTable(schToken + "." + tabToken);
    		}
        }
        else if (_treeLevels == Visibility.CATALOGS)
        {
            switch (nTokens)
            {
       	        case 1:
       	        	catToken = _currentCatalog; tabToken = nameToken[0];
       	        	break;
       	        case 2:
       	        	catToken = nameToken[0]; tabToken = nameToken[1];
       	        	break;
       	        default:
       	        	return null;
            }
            
            for (DbmCatalog catalog:getCatalogs())
    		{
    			if (catalog.getName().equals(catToken))
    				return catalog.getTable(tabToken);
    		}
        }
        else if (_treeLevels == Visibility.SCHEMAS)
        {
            switch (nTokens)
            {
       	        case 1:
       	        	schToken = _currentSchema; tabToken = nameToken[0];
       	        	break;
       	        case 2:
       	        	schToken = nameToken[0]; tabToken = nameToken[1];
       	        	break;
       	        default:
       	        	return null;
            }
            
        	for (DbmSchema schema:getSchemas())
        		if (schema.getName().equals(schToken))
        			return schema.getTable(tabToken);			
        }
        else  // _treeLevels is Visibility.TABLES_ONLY
        {
            switch (nTokens)
            {
       	        case 1:
       	        	tabToken = nameToken[0];
       	        	break;
       	        case 2:
       	        	// In the flat layout, a qualifier is accepted only when it names the current
       	        	// schema or catalog. Otherwise tabToken stays null and no table matches.
       	        	String who = nameToken[0];  
       	        	// Handle legacy cases like "public.data_source"
       	        	// "dbo.data_source_type":
       	        	// If catalogs and schemas floated up, then whoever that
       	        	// is should be the current ones.
       	        	if (who.equals(_currentSchema) ||
           	          who.equals(_currentCatalog))
       	        		tabToken = nameToken[1];
       	        	break;
       	        case 3:
	                // A three-part name is accepted only when both qualifiers equal the current
	                // catalog and schema.
	                if (nameToken[0].equals(_currentCatalog) && nameToken[1].equals(_currentSchema))
	                	tabToken = nameToken[2];
	                break;
       	        default:
       	        	return null;
            }

            // Table names are compared exactly, with case significant.
            for (DbmTable table:getTables())
        		if (table.getName().equals(tabToken))
        			return table;			
        }
        	
        return null;
    }
	
	public DbmColumn getColumn(String columnName)
	{
		// The incoming columnName can have form "[Catalog][Schema][Table]Column, so I have to
		// set the proper route structure.
		int i = columnName.lastIndexOf('.');
		if (i < 0) return null;
		String colToken = columnName.substring(i + 1);
		DbmTable dbmt = getTable(columnName.substring(0, i));
		if (dbmt == null) return null;
		
		return dbmt.getColumn(colToken);
	}
	
	/** Name of the default catalog as returned by JDBC. */
	public String getCurrentCatalog() { return _currentCatalog; }

	/** Name of the default schema as returned by JDBC. */
	public String getCurrentSchema() { return _currentSchema; }
	
    public DbmStoredProcedure getStoredProcedure(String spName)
    {
    	DbmStoredProcedures procs = getStoredProceduresNode();
    	return loadStoredProcedure(procs, _currentCatalog, _currentSchema, spName);
    }

	/**
	 * Load DbmDatabase's children, which are instances of DbmCatalog or DbmSchema
	 * (if these are revealed), or DbmTable/DbmStoredProcedures otherwise.
	 * <p>There are no stored procedures below the DbmDatabase, but I add this
	 * one as a child so that I do not have to modify this metamodel, and
	 * so the { [DbmStoredProcedures], DbmTable }.* list works at all levels.<p>
	 */
    @Override
    protected Collection<? extends DbmNode> loadChildren()
    {
    	switch (_treeLevels)
    	{
    		case SCHEMAS:
               	return loadSchemas(this, null);
    		
    		case CATALOGS:
    		case CATALOGS_AND_SCHEMAS:
               	return loadCatalogs();
    			
            default:
           		return loadTables(this, _currentCatalog, _currentSchema);
    	}
    }
    
	//--------------------------------------------------------------------------
	//------------------------>   Implementation Methods   <--------------------
	//--------------------------------------------------------------------------
    
	/** Stored procedure column types that count as input columns; Sybase ASE also reports unknown ones. */
    static int[] getStoredProcedureInColumnTypes(DatabaseType databaseType)
    {
        // Sybase ASE parameters may be reported with an unknown column type, so those are treated
        // as inputs as well.
        if (databaseType == DatabaseType.SYBASE_ASE)
            return new int[] {DatabaseMetaData.procedureColumnIn, DatabaseMetaData.procedureColumnUnknown};
        else
            return new int[] {DatabaseMetaData.procedureColumnIn};
    }

	/**
	 * Methods for loading children of certain nodes.
	 */
    List<DbmNode> loadSchemas(DbmNode parent, String catalog)
    {
        ResultSet resultSet = null;
        // The TreeSet orders nodes by DbmNodeComparator and drops any node the comparator
        // considers equal to one already present.
        TreeSet<DbmNode> schSet = new TreeSet<DbmNode>(new DbmNodeComparator());
        
        try
        {
            // All schemas of the connection are listed; the catalog argument is not used to narrow
            // them.
            resultSet = _metaData.getSchemas();

            while (resultSet.next())
            	schSet.add(new DbmSchema(parent, resultSet.getString(GETSCHEMAS_NAME_COL)));
        }
        catch (SQLException e)
        {
        	LOGGER.error("Error loading Database schemas", e);
        }
        finally 
        {
        	try
        	{
        		if (resultSet != null) resultSet.close();
        	}
        	catch (SQLException e) { }
        }
        
        return new ArrayList<DbmNode>(schSet);
    }

    List<DbmNode> loadTables(DbmNode parent, String catalog, String schema)
    {
        ResultSet resultSet = null;
        TreeSet<DbmNode> tables = new TreeSet<DbmNode>(new DbmNodeComparator());
        
        try
        {
            // Only tables and views are loaded. The null name pattern matches every table in the
            // given catalog and schema.
            resultSet = _metaData.getTables(catalog, schema, null, TAB_TYPES);

            while (resultSet.next())
            {
    			String tName = resultSet.getString(GETTABLES_NAME_COL);	
   				String type = resultSet.getString(GETTABLES_TYPE_COL);
   				String remarks = resultSet.getString(GETTABLES_REMARKS_COL);
   				tables.add(new DbmTable(parent, tName, type, remarks));
            }
        }
        catch (SQLException e)
        {
        	LOGGER.error("Error loading database tables", e);
        }
        finally 
        {
        	try
        	{
        		if (resultSet != null) resultSet.close();
        	}
        	catch (SQLException e) { }
        }
        
        // Each level may also have stored procedures, so cover these too
        List<DbmNode> tablesAndProcedures = new ArrayList<DbmNode>(tables);
        // A stored procedures node is appended after the sorted tables, so every level that holds
        // tables also offers its procedures.
        DbmStoredProcedures dbmsp = new DbmStoredProcedures(this, catalog, schema);
        tablesAndProcedures.add(dbmsp);
        return tablesAndProcedures;
    }
    
    /** 
     * Load the database columns for this table.
     * @return List of DbmColumns
     */
    List<DbmColumn> loadColumns(DbmTable table)
    {
        String catalog;
        String schema;
        final DbmNode parent = table.getParent();
    	
        // The catalog and schema for the query come from the table's position in the tree. Levels
        // that are not shown are filled in from the connection's current values.
        if (parent == this)
        {
        	catalog = _currentCatalog;
        	schema = _currentSchema;
        }
        else if (parent instanceof DbmCatalog)
        {
        	catalog = parent.getName();
        	schema = _currentSchema;
        }
        else if (parent instanceof DbmSchema)
        {
        	schema = parent.getName();
        	if (parent.getParent() == this)
        		catalog = _currentCatalog;
        	else
        	{
        		assert(parent.getParent() instanceof DbmCatalog);
        		catalog = parent.getParent().getName();  // i.e. the Catalog itself
        	}
        }
        else
        	throw new IllegalStateException("Unreachable");
                
    	ResultSet rs = null;
    	
		TreeSet<DbmColumn> colSet = new TreeSet<DbmColumn>(new DbmNodeComparator());
        
        try
        {
            // A null column pattern returns all columns of the table.
            rs = _metaData.getColumns(catalog, schema, table.getName(), null);
            
            while (rs.next())
            {
            	final String colName = rs.getString(GETCOLUMNS_NAME_COL);
            	final DbmColumn col = new DbmColumn(table, colName);
            	col.loadProps(rs);
            	colSet.add(col);
           }
        }
        catch (SQLException sqle)
        {
        	LOGGER.error("Error loading columns for table '" + table.getName() + "'", sqle);
        }
        finally 
        {
        	try
        	{
        		if (rs != null) rs.close();
        	}
        	catch (SQLException e) { }
        }

        return new ArrayList<DbmColumn>(colSet);
    }
    
    /** @param name String to use as name/condition when searching for columns. */
    List<DbmProcedureColumn> loadStoredProcedureColumns(DbmStoredProcedure parent, String name)
    {
    	final List<DbmProcedureColumn> result = new ArrayList<DbmProcedureColumn>();
        ResultSet rs = null;
        
        try
        {
    		// A package name, when the procedure has one, is passed in the catalog position in
    		// place of the current catalog.
    		if (parent.getPackageName() != null)
    			rs = _metaData.getProcedureColumns(parent.getPackageName(), _currentSchema, name, null);
    		else
	            rs = _metaData.getProcedureColumns(_currentCatalog, _currentSchema, name, null);
            
            while (rs.next())
            {
            	String colName = rs.getString(GETPROCCOL_COLNAME_COL);
            	final short columnType = rs.getShort(GETPROCCOL_TYPE_COL);
                int sqlType = rs.getInt(GETPROCCOL_DATATYPE_COL);
                final short nullable = rs.getShort(GETPROCCOL_NULLABLE_COL);
                final String remarks = rs.getString(GETPROCOL_REMARKS_COL);
                final String typeName = rs.getString(GETPROCCOL_TYPENAME_COL);
                
                // A CLOB reported as an "other" type is treated as a CLOB
                if(sqlType==Types.OTHER && "CLOB".equals(typeName))
                	sqlType = Types.CLOB;

                // The return parameter column name may come back null - set name to "RETURN"
                if (colName == null && columnType == DatabaseMetaData.procedureColumnReturn)
                	colName = "RETURN";
                
                // Some JDBC drivers return nulls in the result set for the column name.
                if (colName == null)
                {
                	colName = "UNNAMED COLUMN FROM DATABASE";
                	parent.setUnusable();	// is actually not usable, since it can't be mapped. 
                }
                final DbmProcedureColumn col = new DbmProcedureColumn(parent, colName,
                    columnType, sqlType, typeName, nullable, remarks);
                result.add(col);
            }
        }
        catch (SQLException e)
        {
          LOGGER.error("Error loading stored procedure columns for '" + name + "'", e);
        }
        finally
        {
        	try
        	{
        		if (rs != null) rs.close();
        	}
        	catch (SQLException e) { }
        }

        return result;
    }

	void loadColumnJavaTypes(DbmTable table)
    {
        // Quotes, whitespace and semicolons are stripped before the name is used as a metadata
        // pattern and, through the lookup, in the SQL text.
        final String tableCleaned = table.getName().replaceAll("[\"\\s';]", "");
        try
        {
            final ResultSet tables = _metaData.getTables(null, null, tableCleaned, null);
            // Only the first matching row is read. When nothing matches, an
            // IllegalStateException is thrown; it is not caught by the SQLException handler.
            if(!tables.next())
            {
                throw new IllegalStateException("No database table having this name : " + tableCleaned);
            }
            String tableName = tables.getString(GETTABLES_NAME_COL);
            // "WHERE 1 = 0" returns no rows, but the result set metadata still describes every
            // column with its Java class name.
            loadColumnJavaTypes(table, String.format("SELECT * FROM %s WHERE 1 = 0", tableName));
        }
        catch (SQLException sqle)
        {
        	LOGGER.error(MessageFormat.format(LOADING_ERROR, table.getName()), sqle);
        }
    }

	private void loadColumnJavaTypes(DbmTable table, String query)
	{
        try (PreparedStatement ps = _connection.prepareStatement(query))
        {
            final ResultSet rs = ps.executeQuery();
            final ResultSetMetaData rsmd = rs.getMetaData();
            for (int i = 1; i <= rsmd.getColumnCount(); i++)
            {
            	// Each result column is looked up by name among the table's already loaded
            	// columns.
            	final DbmColumn col = table.getColumn(rsmd.getColumnName(i));
            	col.setColumnClassname(rsmd.getColumnClassName(i));
            }
        }
        catch (SQLException sqle)
        {
            LOGGER.error(MessageFormat.format(LOADING_ERROR, table.getName()), sqle);
        }
	}
	
    private String loadCatalog(Connection connection) throws SQLException
    {
        return connection.getCatalog();
    }
    
	/**
	 * Load a single stored procedure by name, optionally prefixed with its package name.
	 */
    private DbmStoredProcedure loadStoredProcedure(DbmStoredProcedures parent, String catalog, String schema, String spName)
    {
		// The name is split on dots below, so a null name is rejected before any metadata lookup
		// happens.
		if (spName == null)
			throw new IllegalArgumentException("Stored Procedure Name cannot be null.");

    	DbmStoredProcedure result = null;
        ResultSet resultSetProcs = null;
        
		try {
			String[] procNameParts = splitName(spName);
    		String packageName = null;
    		// A name such as "PKG.PROC" takes the first token as the package name. Only the last
    		// token is passed to getProcedures as the procedure name.
    		if (procNameParts.length > 1)
    			packageName = procNameParts[0];
    		String procName = procNameParts[procNameParts.length - 1];
            resultSetProcs = _metaData.getProcedures(catalog, schema, procName);
            
            // Should normally only be 1, but just in case...
            while (resultSetProcs.next())
            {
				result = loadStoredProcedure(parent, resultSetProcs, packageName);
				// The extra next() checks whether a second row matches the same name. If there is
				// one, the result is marked unusable, because the name is ambiguous. Oracle is
				// exempt from this check, and so is a row that produced no procedure. Oracle puts
				// the package name in the catalog column, so rows that share a name can still
				// belong to different packages.
				if (result == null || !resultSetProcs.next() || _dbServer.getType() == DatabaseType.ORACLE)
					continue;
				// more than one match makes the procedure ambiguous
				result.setUnusable();
				break;
        	}
            resultSetProcs.close();
            resultSetProcs = null;
        }
        catch (SQLException e)
        {
        	LOGGER.error("Error loading stored procedure '" + spName + "'", e);
        }
        finally
        {
        	try
        	{
        		if (resultSetProcs != null)
        			resultSetProcs.close();
        	}
        	catch (SQLException e) { }
        }

		return result;
    }

	private DbmStoredProcedure loadStoredProcedure(DbmNode parent, ResultSet rs, String packageName) throws SQLException
	{
		DbmStoredProcedure proc = null;
		
		// Oracle returns the package name embedded in the catalog column.
		if (_dbServer.getType() == DatabaseType.ORACLE)
		{
			String catalogName = rs.getString(GETPROCEDURES_CATALOG_COL);
			// test for package match
			if (packageName == null || packageName.equals(catalogName))
				proc = new DbmStoredProcedure(parent, catalogName, rs.getString(GETPROCEDURES_NAME_COL), rs.getString(GETPROCEDURES_REMARKS_COL), rs.getShort(GETPROCEDURES_TYPE_COL));
        }
        else
        {
            // Strip any ":" or ";" suffix from the procedure name returned by JDBC
        	String name = rs.getString(GETPROCEDURES_NAME_COL);
        	// Only one suffix is cut off. A ':' wins over ';', so "PROC;1" becomes "PROC" and
        	// "PROC:1;2" also becomes "PROC".
        	if (name.contains(":"))
        		name = name.substring(0, name.indexOf(":"));
        	else if (name.contains(";"))
        		name = name.substring(0, name.indexOf(";"));
  			proc = new DbmStoredProcedure(parent, name, rs.getString(GETPROCEDURES_REMARKS_COL), rs.getShort(GETPROCEDURES_TYPE_COL));
        }
		return proc;
	}

	/** Get all the stored procedures of the given catalog and schema. */
	List<DbmStoredProcedure> loadStoredProcs(DbmNode parent, String catalog, String schema)
	{
		List<DbmStoredProcedure> storedProcedures = new ArrayList<DbmStoredProcedure>();
		ResultSet resultSetProcs = null;
	
		try {
	        resultSetProcs = _metaData.getProcedures(catalog, schema, null);
	        
	        while (resultSetProcs.next())
	        {
				final DbmStoredProcedure proc = loadStoredProcedure(parent, resultSetProcs, null);
				storedProcedures.add(proc);
	    	}
	        resultSetProcs.close();
	        resultSetProcs = null;
	    }
	    catch (SQLException e)
	    {
	    	LOGGER.error("Error loading database stored procedures", e);
	    }
	    finally
	    {
	    	try
	    	{
	    		if (resultSetProcs != null)
	    			resultSetProcs.close();
	    	}
	    	catch (SQLException e) { }
	    }
	    
		return storedProcedures;		
	}

	/** Load this database's catalogs. */
    private List<DbmCatalog> loadCatalogs()
    {
        ResultSet resultSet = null;
        List<DbmCatalog> catalogs = new ArrayList<DbmCatalog>();
        
        try
        {
            resultSet = _metaData.getCatalogs();

            while (resultSet.next())
           		catalogs.add(new DbmCatalog(this, resultSet.getString(GETCATALOGS_NAME_COL)));
        }
        catch (SQLException e)
        {
        	LOGGER.error("Error loading database catalogs", e);
        	// Partial results are dropped on error, so callers get either every catalog or none.
        	catalogs.clear();
        }
        finally 
        {
        	try
        	{
        		if (resultSet != null) resultSet.close();
        	}
        	catch (SQLException e) { }
        }
        
        return catalogs;
    }
    
	/** Find the known database server matching the product name and version of the metadata.
	 * @param metaData JDBC metadata
	 * @return the matching server, or an unknown server based on the catalog and schema terms
	 * @throws SQLException
	 */
    private static IDatabaseServer resolveDatabaseType(DatabaseMetaData metaData) throws SQLException
    {
    	// Each metadata value is fetched on its own. A driver that fails on one of them still lets
    	// the server be matched on the others, with these placeholders in its place.
    	String product = "UNKNOWN DATABASE PRODUCT NAME";
        try
        {
        	product = metaData.getDatabaseProductName();
        }
        catch (Exception e)
        {
        	logMetaDataException(e);
        }
    	int majorVersion = Integer.MIN_VALUE;
    	try
    	{
    		majorVersion = metaData.getDatabaseMajorVersion();
    	}
        catch (Exception e)
        {
        	logMetaDataException(e);
        }
    	int minorVersion = Integer.MIN_VALUE;
    	try
    	{
    		minorVersion = metaData.getDatabaseMinorVersion();
    	}
        catch (Exception e)
        {
        	logMetaDataException(e);
        }
    	// The first server in insertion order that accepts the product and version wins.
    	for (IDatabaseServer server : KNOWN_SERVERS)
    	{
    		if (server.isDatabaseType(product, majorVersion, minorVersion))
    		{
    			return server;
        	}
    	}
        	
        LOGGER.error("Unable to determine the database type from the product '{}'.", product);
		// For an unrecognised product, catalog and schema support is taken from the driver's
		// terms. A null or empty term means not supported.
		final String catalogTerm = metaData.getCatalogTerm();
		final String schemaTerm = metaData.getSchemaTerm();
		return new IDatabaseServer.UnknownServer()
		{
			@Override
			public boolean supportsCatalog() { return catalogTerm != null && catalogTerm.length() > 0; }
			@Override
			public boolean supportsSchema() { return schemaTerm != null && schemaTerm.length() > 0; }
		};
    }
    
    private static void logMetaDataException(Exception e)
    {
  		// Drivers that do not implement a metadata call are expected, so that case is logged only
  		// at debug level.
  		if (e instanceof UnsupportedOperationException)
  			LOGGER.debug("Swallowing UnsupportedOperation occurred getting DatabaseMetaData", e);
  		else
  			LOGGER.warn("Exception obtaining DatabaseMetaData Values", e);
    }
}
