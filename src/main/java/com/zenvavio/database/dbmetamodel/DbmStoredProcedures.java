package com.zenvavio.database.dbmetamodel;

import java.util.Collection;
import java.util.List;

/**
 * Database Metamodel class DbmStoredProcedures.
 * 
 * This represents the Stored Procedures of a catalog/schema and is a low level (not necessarily
 * last level) node in the tree model which represents the Database structure.
 * 
 */
@SuppressWarnings("synthetic-access")
public class DbmStoredProcedures
        extends DbmNode {

    /*-------------------- Class level (static) members -----------------------------------------------------*/

    public static final String NAME = "Stored Procedures"; //$NON-NLS-1$

    /*---------------------------------- Local member variables/fields ---------------------------------------*/
    private String _catalog;

    private String _schema;

    /*-------------------------------- Constructor(s) ---------------------------------------------*/
    /**
     * Constructs a DbmStoredProcedures object.
     * 
     * @param parent
     *            the parent DbmNode of this DbmStoredProcedures.
     * @param catalog
     *            the catalog name for this DbmStoredProcedures object.
     * @param schema
     *            the schema name for this DbmStoredProcedures object.
     */
    DbmStoredProcedures(DbmNode parent, String catalog, String schema) {
        // Every instance has the same fixed node name, so it is found by type, never by name.
        super(parent, NAME);
        _catalog = catalog;
        _schema = schema;
    }

    /*-------------------------------- Instance method(s) -------------------------------------------*/

    /**
     * Get the catalog name for this DbmStoredProcedures object.
     * 
     * @return the catalog name for this DbmStoredProcedures object.
     */
    public String getCatalog()
    {
        return _catalog;
    }

    /**
     * Get the StoredProcedures for this DbmDatabase schema
     * 
     * @return the Stored Procedures for this DbmDatabase catalog and schema if available
     */
    public List<DbmStoredProcedure> getStoredProcedures()
    {
        return getChildrenOfType(DbmStoredProcedure.class);
    }

    /**
     * Get the schema name for this DbmStoredProcedures object.
     * 
     * @return the schema name for this DbmStoredProcedures object.
     */
    public String getSchema()
    {
        return _schema;
    }

    @Override
    protected Collection<? extends DbmNode> loadChildren()
    {
        // The catalog and schema come from the constructor, not from the tree, and either may be
        // null.
        return getRoot().loadStoredProcs(this, _catalog, _schema);
    }

} // end of DbmStoredProcedures class
