package com.zenvavio.database.dbmetamodel;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

/**
 * Database Metamodel class Column.
 * 
 * This represents a Database Column and is a low level (not necessarily last level) node in the
 * tree model which represents the Database structure.
 * 
 */
public class DbmColumn extends DbmNode
{
    /*------------------------------------ Constants --------------------------------------*/
    private static final short COLPROP_DATATYPE = 5;

    /**
     * These numbers are 1-based column positions in the ResultSet produced by
     * DatabaseMetaData.getColumns, as standardized by JDBC.
     */
    private static final short COLPROP_TYPENAME = 6;

    private static final short COLPROP_SOURCEDATATYPE = 22;

    private static final short COLPROP_COLSIZE = 7;

    private static final short COLPROP_DECIMAL_DIGITS = 9;

    private static final short COLPROP_NULLABLE = 11;

    private static final short COLPROP_ISNULLABLE = 18;

    private static final short COLPROP_REMARKS = 12;

    private static final short COLPROP_DEFAULT = 13;

    /** NULL values can be inserted into this column */
    public static final short COL_NULLABLE = 1;

    /** NULL values can NOT be inserted into this column */
    public static final short COL_NOT_NULLABLE = 2;

    /** nullable status of this column is unknown */
    public static final short COL_NULLABLE_UNKNOWN = 0;

    /*-------------------- local member variables/fields ----------------------------------*/
    private int _colDataType;

    private String _colTypeName;

    private short _colSourceDataType = 0;

    private int _colColumnSize;

    private int _colDecDigits;

    private int _colNullable;

    private String _colIsNullable;

    private String _colRemarks;

    private String _colDefault;

    /** marker for a Java class name that has not been loaded yet */
    private static final String CLASS_NAME_UNDISCOVERED = "class name undiscovered";

    /**
     * The sentinel separates "not yet loaded" from a loaded null, so a null class name still
     * counts as discovered and does not trigger reloading.
     */
    private String _colClassName = CLASS_NAME_UNDISCOVERED;

    private Class _colClass;

    /*------------------------------------------ Constructor(s) ---------------------------------------------*/
    /**
     * Constructs a DbmColumn object
     * 
     * @param parent
     *            the DbmNode object for this node's parent.
     * @param name
     *            the name of this DbmColumn object
     */
    DbmColumn(DbmNode parent, String name) {
        super(parent, name);
    }

    /*-------------------------------- Instance method(s) ---------------------------------------------*/
    public String getCanonicalName() {
        return getFullName();
    }

    public String getTableName() {
        return getParent().getName();
    }

    public DbmTable getTable() {
        return (DbmTable) getParent();
    }

    public String getCatalogName() {
        return getRoot().getCurrentCatalog();
    }

    public String getSchemaName()
    {
        return getRoot().getCurrentSchema();
    }

    /*-------------------- getter method(s) -----------------------------------------------*/

    /**
     * Get this column's JDBC datatype.
     * 
     * @return the JDBC datatype
     */
    public int getDataType() {
        return _colDataType;
    }

    /**
     * Get this column's JDBC type name.
     * 
     * @return the JDBC type name
     */
    public String getTypeName() {
        return _colTypeName;
    }

    /**
     * Get this column's source data type (for some user-defined types), if the driver supplies it.
     * 
     * @return the source data type or 0 if unavailable
     */
    public short getSourceDataType() {
        return _colSourceDataType;
    }

    /**
     * Get the SQL type for this column - i.e.: {@link java.sql.Types}. This is the same as
     * {@link #getDataType()} except for some special User-defined type columns that do not have a
     * standard SQL type. In this case, it's necessary to get the SQL type from the source type
     * 
     * @return the SQL type
     */
    public int getSqlType()
    {
        // DISTINCT and OTHER carry no usable SQL type of their own, so the driver-supplied source
        // type is used; if the driver gave none, this returns 0.
        return (_colDataType == Types.DISTINCT || _colDataType == Types.OTHER) ? _colSourceDataType : _colDataType;
    }

    /**
     * Get this column's Java type class name, loading the Java types of the table's columns on
     * first use.
     * 
     * @return the Java type class name
     */
    public String getClassName() {

        if (CLASS_NAME_UNDISCOVERED.equals(_colClassName))
        {
            DbmDatabase root = getRoot();
            // This one call loads the Java types for every column of the table, filling each
            // sibling through setColumnClassname, so later columns skip the load.
            root.loadColumnJavaTypes(getTable());
        }

        return _colClassName;
    }

    /**
     * Get this column's Java type class.
     * 
     * @return the Java type class, or null if it cannot be resolved
     */
    public Class getJavaClass()
    {
        if (_colClass == null)
        {
            String classname = getClassName();

            if (classname == null)
            {
                return null;
            }
            if (classname.equals("byte[]"))
            {
                _colClass = byte[].class;
            }
            else
            {
                try
                {
                    DatabaseMetaData dmd = getRoot().getDatabaseMetaData();
                    // The class is resolved through the JDBC driver's class loader, so
                    // driver-specific types such as vendor LOB classes can be found.
                    _colClass = Class.forName(classname, true, dmd.getClass().getClassLoader());
                }
                catch (ClassNotFoundException e)
                {
                    // Failure is not cached, so every later call tries to load the class again.
                    return null;
                }
            }
        }
        return _colClass;
    }

    /**
     * Interpret the column datatype into Java JDBC type and underlying database type
     * 
     * @return a detailed description of the this column's datatype
     */
    public String interpretDataType()
    {
        return "Java " + getDataType() + ", TypeName " + getTypeName() + ", Source type " + getSourceDataType(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Get this column's size
     * 
     * @return the column size
     */
    public int getColumnSize() {
        return _colColumnSize;
    }

    /**
     * Get this column's size in decimal digits
     * 
     * @return the column decimal size
     */
    public int getDecimalDigits() {
        return _colDecDigits;
    }

    /**
     * Get this column's Nullable status as specified in the JDBC API.
     * 
     * @return the Nullable status
     * @see #getIsNullable()
     * @see #interpretNullable()
     */
    public int getNullable() {
        return _colNullable;
    }

    /**
     * Get this column's IS_NULLABLE status.
     * 
     * @return the IS Nullable status
     * @see #getNullable()
     * @see #interpretNullable()
     */
    public String getIsNullable() {
        return _colIsNullable;
    }

    /**
     * Interpret this column's Nullable status with some extra logic
     * <li>If nullable status returned by {@link DatabaseMetaData}
     * <p>
     * getColumns is "unknown" we can infer the nullabilty status from the IS_NULLABLE property -
     * null/not null.</li>
     * <li>If nullable status returned by {@link DatabaseMetaData}
     * <p>
     * getColumns and IS NULLABLE property are inconsistent, then the column is marked as "unknown"</li>
     * <li>Otherwise use the getNullable status from {@link DatabaseMetaData}</li>
     * 
     * @return the Nullable status COL_NULLABLE, COL_NOT_NULLABLE, COL_NULLABLE_UNKNOWN...
     */
    public int interpretNullable()
    {
        boolean consistent = true;
        String isNullable = getIsNullable();
        int nullStatus = COL_NULLABLE_UNKNOWN;

        switch (getNullable())
        {
            case ResultSetMetaData.columnNullableUnknown:
            case ResultSetMetaData.columnNoNulls:
                // isNullable must not be null here, or this throws NullPointerException; JDBC
                // documents IS_NULLABLE as "YES", "NO" or an empty string.
                if (0 == isNullable.compareToIgnoreCase("NO"))    //$NON-NLS-1$
                {
                    nullStatus = COL_NOT_NULLABLE;
                }
                else
                {
                    // A columnNoNulls flag without a matching "NO" is treated as unknown, not as
                    // not-nullable.
                    nullStatus = COL_NULLABLE_UNKNOWN;
                }
                break;

            case ResultSetMetaData.columnNullable:
                if (0 == isNullable.compareToIgnoreCase("NO"))    //$NON-NLS-1$
                {
                    // The flags disagree, so the status stays UNKNOWN; the assert below fires only
                    // when assertions are enabled.
                    consistent = false; // inconsistent
                }
                else
                {
                    nullStatus = COL_NULLABLE;
                }
            break;
        }

        if (!consistent)
        {
            assert false : "Column " + getName() + " nullable status inconsistent"; //$NON-NLS-1$ //$NON-NLS-2$
        }

        return nullStatus;
    }

    /**
     * Interpret the column Nullable status to a string
     * 
     * @return Yes (nullable), No, Unknown
     */
    public String interpretNullableToString()
    {

        switch (interpretNullable())
        {
            case COL_NULLABLE:
                return "Yes"; //$NON-NLS-1$

            case COL_NOT_NULLABLE:
                return "No"; //$NON-NLS-1$

            default:
                return "Unknown"; //$NON-NLS-1$
        }

    }

    /**
     * Get this column's comment/remark
     * 
     * @return the column remarks or null if it is not available
     */
    public String getRemarks() {
        return _colRemarks;
    }

    /**
     * Get this column's default value.
     * 
     * @return the default value or null if it is not available or there is no default
     */
    public String getDefaultValue() {
        return _colDefault;
    }

    /**
     * Create a DbmColumn object from the meta data ResultSet
     * 
     * @param rs
     *            the ResultSet for this DbmColumn
     * @throws SQLException
     *             on JDBC access exception
     */
    @SuppressWarnings("boxing")
    void loadProps(ResultSet rs) throws SQLException {

        // The column count is read first so the optional SOURCE_DATA_TYPE column, position 22, is
        // only read when the driver returns that many columns.
        int nCols = rs.getMetaData().getColumnCount();

        _colDefault = rs.getString(COLPROP_DEFAULT);
        _colDataType = rs.getInt(COLPROP_DATATYPE);
        _colTypeName = rs.getString(COLPROP_TYPENAME);
        _colColumnSize = rs.getInt(COLPROP_COLSIZE);
        _colDecDigits = rs.getInt(COLPROP_DECIMAL_DIGITS);
        _colNullable = rs.getInt(COLPROP_NULLABLE);
        _colIsNullable = rs.getString(COLPROP_ISNULLABLE);
        _colRemarks = rs.getString(COLPROP_REMARKS);

        // this is an opportunistic attribute, not returned by every driver
        if (nCols >= COLPROP_SOURCEDATATYPE) {
            Object o = rs.getObject(COLPROP_SOURCEDATATYPE);
            // Drivers can return this value as another numeric type or as null; anything other
            // than Short leaves the default of 0.
            if (o instanceof Short)
            {
                _colSourceDataType = ((Short) o).shortValue();
            }
        }

    }

    /**
     * Write-once: a second call throws, even when the first call stored null.
     */
    void setColumnClassname(String classname) {

        // this should be called only once in the object lifecyle
        if (!CLASS_NAME_UNDISCOVERED.equals(_colClassName))
        {
            throw new IllegalStateException("Cannot set the column classname if already set!"); //$NON-NLS-1$
        }
        _colClassName = classname;

    }

    @Override
    protected Collection<? extends DbmNode> loadChildren()
    {
        return null;
    }

} // end of DbmColumn class
