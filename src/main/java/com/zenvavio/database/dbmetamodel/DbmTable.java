package com.zenvavio.database.dbmetamodel;

import java.util.Collection;
import java.util.List;

/**
 * Database Metamodel class Table.
 * 
 * This represents a Database Table and is a low level (not necessarily last level) node in the
 * tree model which represents the Database structure.
 * 
 */
public class DbmTable extends DbmNode {

    /*-------------------------------------- Local member variables/fields --------------------------------------*/

    /** Remarks for this DbmTable object */
    private String _remarks;

    /** Table type */
    private String _tableType;

    /*--------------------------------------- Constructor(s) ----------------------------------------------------*/
    /**
     * Constructs a DbmTable object.
     * 
     * @param parent
     *            the parent node of this DbmTable.
     * @param name
     *            the table name of this DbmTable.
     * @param tableType
     *            the table type of this DbmTable.
     * @param remarks
     *            the remarks of this DbmTable.

     */

    DbmTable(DbmNode parent, String name, String tableType, String remarks)  {
        super(parent, name);
        _remarks = remarks;
        _tableType = tableType;
    }

    /*---------------------------------------- Instance method(s) -----------------------------------------------*/
    /*------------------------------
     * Getter method(s)
     */
    /**
     * Get the remarks for this DbmTable object.
     * 
     * @return the remarks for this DbmTable object.
     */
    public String getRemarks()
    {
        return _remarks;
    }

    /**
     * Get the table type for this DbmTable object.
     * 
     * @return the table type for this DbmTable object.
     */
    public String getTableType()
    {
        return _tableType;
    }

    /**
     * Get the fully qualified name with (syntactically correct separators)
     * 
     * @return the canonical name
     */
    public String getCanonicalName()
    {
        return getFullName();
    }

    /**
     * Get the list of columns for this DbmTable.
     * 
     * @return the list of columns for this DbmTable.
     */
    public List<DbmColumn> getColumns()
    {
        return getChildrenOfType(DbmColumn.class);
    }

    /**
     * Get the matching DbmColumn for this DbmTable.
     * 
     * @param columnName
     *            the column name to look for in this DbmTable.
     * @return the matching DbmColumn for this DbmTable.
     */
    DbmColumn getColumn(String columnName)
    {
        String[] nameToken = splitName(columnName);
        if (nameToken.length == 1)
        {
            // Comparison is exact and case-sensitive; a qualified name such as "t.c" returns null.
            for (DbmColumn column : getChildrenOfType(DbmColumn.class))
            {
                if (column.getName().equals(columnName))
                {
                    return column;
                }
            }
        }

        return null;
    }

    /*--------------------------------- Package-only method(s) --------------------------------------------------*/

    @Override
    protected Collection<? extends DbmNode> loadChildren()
    {
        // Columns load lazily on first access to the children through the root database.
        return getRoot().loadColumns(this);
    }

} // end of DbmTable class
