package com.zenvavio.database.dbmetamodel;

import java.util.Collection;
import java.util.List;

/**
 * Database Metamodel class Schema.
 * 
 * This represents a database Schema which belongs to a database {@link DbmCatalog}. The Schema class
 * is an intermediate level object in the tree model which represents the Database structure.
 * 
 */
public class DbmSchema extends DbmNode {

    /*-------------------------------- Constructor(s) ---------------------------------------*/
    /**
     * Construct a DbmSchema object.
     * 
     * @param parent
     *            the catalog parent for this DbmSchema.
     * @param name
     *            the name of this DbmSchema.
     */
    DbmSchema(DbmNode parent, String name) {
        super(parent, name);
    }

    /*------------------------------- Instance method(s) ----------------------------------------*/
    /**
     * Get the DbmTables for this DbmSchema.
     *
     * @return the DbmTables for this DbmSchema.
     */
    public List<DbmTable> getTables()
    {
        return getChildrenOfType(DbmTable.class);
    }

    /**
     * Get the DbmStoredProcedures object for this DbmSchema.
     * 
     * @return the DbmStoredProcedures object for this DbmSchema.
     */
    DbmStoredProcedures getStoredProcedures()
    {
        for (DbmNode node : getChildren())
        {
            if (node instanceof DbmStoredProcedures)
            {
                return (DbmStoredProcedures) node;
            }
        }
        return null;
    }

    /**
     * Get the DbmTable for the specified <code>tableName</code> within this DbmSchema.
     * 
     * @param tableName
     *            the requested table name (which must be be unqualified).
     * @return the DbmTable for the specified <code>tableName</code> within this DbmSchema if found,
     *         null otherwise.
     */
    DbmTable getTable(String tableName)
    {
        String[] nameToken = splitName(tableName);
        // This function doesn't expect <tableName> to be qualified
        if (nameToken.length == 1)
        {
            // Only table children are searched; a bare name is required, so "s.t" returns null.
            for (DbmTable table : getChildrenOfType(DbmTable.class))
            {
                if (table.getName().equals(tableName))
                {
                    return table;
                }
            }
        }
        return null;
    }

    /**
     * Get the DbmColumn for the specified <code>columnName</code> within this DbmSchema.
     * 
     * @param columnName
     *            the requested column name (which must be be qualified by the parent table).
     * @return the DbmColumn for the specified <code>columnName</code> within this DbmSchema if found,
     *         null otherwise.
     */
    DbmColumn getColumn(String columnName)
    {
        String[] nameToken = splitName(columnName);

        // This function expects <columnName> to be qualified as "table.column"
        if (nameToken.length == 2)
        {
            String tabToken = nameToken[0];
            String colToken = nameToken[1];
            DbmTable table = getTable(tabToken);
            if (table != null)
            {
                return table.getColumn(colToken);
            }
        }

        return null;
    }

    @Override
    protected Collection<? extends DbmNode> loadChildren()
    {
        // The parent is the catalog, so its name is passed with this schema's name to scope the
        // tables.
        return getRoot().loadTables(this, getParent().getName(), getName());
    }

} // end of DbmSchema class
