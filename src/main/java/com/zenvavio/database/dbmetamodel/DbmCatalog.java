package com.zenvavio.database.dbmetamodel;

import com.zenvavio.database.dbmetamodel.DbmDatabase.Visibility;

import java.util.Collection;
import java.util.List;

/**
 * Database Metamodel class Catalog.
 * 
 * This represents a Database Catalog and is a low level (not necessarily last level) node in the
 * tree model which represents the Database structure.
 * 
 */
public class DbmCatalog extends DbmNode {
    /*------------------------------------------- Constructor(s) -------------------------------------------*/
    /**
     * Constructs a DbmCatalog object
     * 
     * @param parent
     *            the DbmNode object for this node's parent.
     * @param name
     *            the name of this DbmCatalog object
     */
    DbmCatalog(DbmNode parent, String name) {
        super(parent, name);
    }

    /*------------------------------------------- Instance method(s) -------------------------------------------*/
    /**
     * Get the list of DbmTables for this DbmCatalog.
     * 
     * @return  the list of DbmTables for this DbmCatalog.
     */
    public List<DbmTable> getTables()
    {
        // Tables hang directly under a catalog only in the CATALOGS tree; in the
        // catalogs-and-schemas tree they sit one level down under each schema.
        if (getRoot().treeLevels() != Visibility.CATALOGS)
        {
            throw new IllegalStateException("DbmCatalog cannot support getTables in this tree model");
        }
        return getChildrenOfType(DbmTable.class);
    }

    /**
     * Get the list of schemas in this catalog.
     * 
     * @return list of schemas
     */
    public List<DbmSchema> getSchemas()
    {
        // Schemas exist as children only in the CATALOGS_AND_SCHEMAS tree, so asking for them in
        // any other layout is treated as a caller error.
        if (getRoot().treeLevels() != Visibility.CATALOGS_AND_SCHEMAS)
        {
            throw new IllegalStateException("DbmCatalog cannot support getSchemas in this tree model");
        }
        return getChildrenOfType(DbmSchema.class);
    }

    /**
     * Returns null in any tree layout without schemas, or when the name is qualified, for example
     * "s.x" splits into two tokens and never matches.
     */
    DbmSchema getSchema(String schemaName)
    {
        if (getRoot().treeLevels() == Visibility.CATALOGS_AND_SCHEMAS)
        {
            String[] nameToken = splitName(schemaName);
            if (nameToken.length == 1)
            {
                // Every child is cast to DbmSchema, which relies on a catalog in this layout
                // holding only schemas; any other child type would throw ClassCastException.
                for (int i = getChildCount() - 1; i >= 0; i--)
                {
                    DbmSchema dbms = (DbmSchema) getChildren().get(i);

                    if (dbms.getName().equals(schemaName))
                    {
                        return dbms;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the DbmNode corresponding to <code>tableName</code>.
     * 
     * @param tableName
     *            the table name (possibly qualified)
     * @return  the corresponding DbmTable if found, null otherwise.
     */
    DbmTable getTable(String tableName) {
        // Takes "table" in the CATALOGS layout and "schema.table" in the schema layout; any other
        // token count returns null.
        String[] nameToken = splitName(tableName);
        int nTokens = nameToken.length;
        Visibility theLevels = getRoot().treeLevels();

        // Table children may sit beside other node types here, such as DbmStoredProcedures, so
        // non-table children are skipped by the instanceof check.
        if (theLevels == Visibility.CATALOGS && nTokens == 1) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                Object o = getChildren().get(i);
                if (o instanceof DbmTable) {
                    DbmTable dbmt = (DbmTable) o;

                    if (dbmt.getName().equals(tableName)) {
                        return dbmt;
                    }
                }
            }
        } else if (theLevels == Visibility.CATALOGS_AND_SCHEMAS && nTokens == 2) {
            // [Possible further improvement]
            // If catalog and schema are both supplied, but do not match the expected settings,
            // we should not loop through all DbmTables
            for (int i = getChildCount() - 1; i >= 0; i--) {
                DbmSchema dbms = (DbmSchema) getChildren().get(i);
                if (dbms.getName().equals(nameToken[0])) {
                    // The first schema whose name matches decides the result; if that schema lacks
                    // the table, null comes back without trying other schemas.
                    return dbms.getTable(nameToken[1]);
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no schema name matches, when no procedures node exists, or when the tree
     * layout is neither of the two handled cases.
     */
    DbmStoredProcedures getStoredProcedures(String schema)
    {
        // It's possible that the caller is requesting a schema other than the current one
        switch (getRoot().treeLevels())
        {

            case CATALOGS_AND_SCHEMAS:
                for (int i = 0; i < getChildCount(); i++)
                {
                    DbmSchema node = (DbmSchema) getChildren().get(i);

                    if (node.getName().equals(schema))
                    {
                        return node.getStoredProcedures();
                    }
                }
                break;

            case CATALOGS:
                // Catalogs only
                for (int i = 0; i < getChildCount(); i++)
                {
                    DbmNode node = getChildren().get(i);

                    if (node instanceof DbmStoredProcedures)
                    {
                        return (DbmStoredProcedures) node;
                    }
                }
                break;
        }
        return null;
    }

    /**
     * Get the DbmColumn for the specified <code>columnName</code>.
     * 
     * @param columnName
     *            the column name (possibly qualified)
     * @return the DbmColumn object if found, null otherwise
     */
    DbmColumn getColumn(String columnName) {
        // Qualified names only: "table.column" in the CATALOGS layout and "schema.table.column" in
        // the schema layout; a bare column name returns null at once.
        String[] nameToken = splitName(columnName);
        int nTokens = nameToken.length;

        if (nTokens < 2) {
            return null;
        }
        Visibility theLevels = getRoot().treeLevels();

        if (theLevels == Visibility.CATALOGS && nTokens == 2) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                Object o = getChildren().get(i);

                if (o instanceof DbmTable) {
                    DbmTable table = (DbmTable) o;

                    if (table.getName().equals(nameToken[0])) {
                        return table.getColumn(nameToken[1]);
                    }
                }
            }
        } else if (theLevels == Visibility.CATALOGS_AND_SCHEMAS && nTokens == 3) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                DbmSchema schema = (DbmSchema) getChildren().get(i);
                if (schema.getName().equals(nameToken[0])) {
                    // The schema resolves the remaining "table.column" itself, so the two tokens
                    // are joined again with the same '.' separator.
                    return schema.getColumn(nameToken[1] + "." + nameToken[2]);
                }
            }
        }
        return null;
    }

    @Override
    protected Collection<? extends DbmNode> loadChildren()
    {
        // Children load lazily on first access; a null schema argument asks for tables of the
        // whole catalog.
        DbmDatabase database = getRoot();

        if (database.treeLevels() == Visibility.CATALOGS)
        {
            return database.loadTables(this, getName(), null);
        }

        else
        {
            return database.loadSchemas(this, getName());
        }
    }

} // end of DbmCatalog class
