package com.zenvavio.database.dbmetamodel;

import java.sql.DatabaseMetaData;
import java.util.Collection;

/**
 * Database Metamodel class Procedure Column.
 * 
 * This represents a Stored Procedure parameter (column) and is a leaf node in the
 * tree model which represents the Database structure.
 * 
 */
public class DbmProcedureColumn extends DbmNode
{
    /*---------------------------------- Local member variables/fields ---------------------------------------*/
    private String _remarks;

    private int _sqlType;

    private short _columnType;

    private short _nullable;

    private String _typeName;

    /*--------------------------------------- Constructor(s) -------------------------------------------------*/
    /**
     * Construct a DbmProcedureColumn object.
     * 
     * @param parent
     *            the parent object
     * @param name
     *            the name of this DbmProcedureColumn object
     * @param columnType
     * @param sqlType
     * @param typeName
     * @param nullable
     * @param remarks
     */
    DbmProcedureColumn(DbmStoredProcedure parent, String name, short columnType, int sqlType, String typeName, short nullable,
            String remarks) {
        super(parent, name);
        _columnType = columnType;
        _sqlType = sqlType;
        _nullable = nullable;
        _remarks = remarks;
        _typeName = typeName;
    }

    /**
     * Interpret the meaning of the Stored Procedure parameter (column) type values returned by the
     * JDBC driver.
     * 
     * @param type
     *            the type value to interpret
     * @return the interpreted Stored Procedure parameter (column) type
     */
    public static String interpretColumnType(short type)
    {
        switch (type)
        {
        case DatabaseMetaData.procedureColumnUnknown:
            return "Unknown"; //$NON-NLS-1$

        case DatabaseMetaData.procedureColumnIn:
            return "In"; //$NON-NLS-1$

        case DatabaseMetaData.procedureColumnInOut:
            return "InOut"; //$NON-NLS-1$

        case DatabaseMetaData.procedureColumnResult:
            return "ResultSetCol"; //$NON-NLS-1$

        case DatabaseMetaData.procedureColumnOut:
            return "Out"; //$NON-NLS-1$

        case DatabaseMetaData.procedureColumnReturn:
            return "ReturnValue"; //$NON-NLS-1$

        default:
            // Any value outside the DatabaseMetaData procedureColumn constants maps to "Illegal"
            // and does not throw.
            return "Illegal"; //$NON-NLS-1$
        }
    }

    /*--------------------------------------- Instance method(s) ----------------------------------------------*/
    /*------------------------------------------------------
     * Overriden method(s)
     */
    @Override
    public String getName()
    {
        String name = super.getName();

        // Leading characters below 'A', such as digits, spaces or '@', are stripped; for example
        // "@p1" becomes "p1".
        for (int j = 0; j < name.length(); j++)
        {
            // First letter (sensible alphabets) is alphabetically >= 'A'
            if (name.charAt(j) >= 'A')
            {
                return name.substring(j);
            }
        }

        // A name with no character at or above 'A', or an empty name, yields null, and toString
        // then prints "null".
        return null;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getName());
        sb.append(", "); //$NON-NLS-1$
        sb.append(interpretColumnType(_columnType));
        sb.append(", "); //$NON-NLS-1$
        sb.append("SQL Type ").append(_sqlType); //$NON-NLS-1$
        sb.append(", "); //$NON-NLS-1$
        sb.append("Type name ").append(_typeName); //$NON-NLS-1$

        return sb.toString();
    }

    /*------------------------------------------------------
     * Getter method(s)
     */

    /**
     * Get the remarks for this DbmProcedureColumn object.
     * 
     * @return the remarks for this DbmProcedureColumn object.
     */
    public String getRemarks()
    {
        return _remarks;
    }

    /**
     * Get the SQL Type (java.sql.Types) for this DbmProcedureColumn object.
     * 
     * @return the SQL Type for this DbmProcedureColumn object.
     */
    public int getSqlDataType()
    {
        return _sqlType;
    }

    /**
     * Get the Type name for this DbmProcedureColumn object.
     * 
     * @return the Type name for this DbmProcedureColumn object.
     */
    public String getTypeName()
    {
        return _typeName;
    }

    /**
     * Get the column type for this DbmProcedureColumn object.
     * 
     * @return the column type for this DbmProcedureColumn object.
     */
    public int getColumnType()
    {
        return _columnType;
    }

    /**
     * Get the Nullable status for this DbmProcedureColumn object.
     * 
     * @return the Nullable status for this DbmProcedureColumn object.
     */
    public short getNullable()
    {
        return _nullable;
    }

    /*---------------------------------------- Package-only members ------------------------------------------*/
    @Override
    protected Collection<? extends DbmNode> loadChildren()
    {
        return null;
    }

} // end of DbmProcedureColumn class
