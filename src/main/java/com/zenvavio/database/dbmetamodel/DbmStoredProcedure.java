package com.zenvavio.database.dbmetamodel;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Database Metamodel Stored Procedure class
 * 
 * This represents a Database Stored Procedure and is a low level (not necessarily last level) node
 * in the tree model which represents the Database structure.
 * 
 */
public class DbmStoredProcedure extends DbmNode
{
    /*--------------------------------- Constants ----------------------------------------------*/

    public static final int RETURNS_CURSOR = 99;

    /**
     * A return parameter with exactly this type name, compared case-sensitively, turns
     * procedureReturnsResult into RETURNS_CURSOR.
     */
    private static final String ORACLE_REF_CURSOR_TYPE = "REF CURSOR";        //$NON-NLS-1$

    /*-------------------------------- Local member variables/fields ---------------------------*/
    private String _remarks;

    private short _procType;

    private boolean _usable = true;

    private List<DbmProcedureColumn> _inParams;

    private List<DbmProcedureColumn> _allParams;

    private int _inputParamCount = 0;

    private int _inputOutputParamCount = 0;

    private int _outputParamCount = 0;

    private int _returnParamCount = 0;

    private int _unknownParamCount = 0;

    private int _resultParamCount = 0;

    private String _returnSqlTypeName;

    private boolean _sqlTypeOTHERInParms = false;

    /**
     * When this is non-null, getName returns the package-qualified name, for example "pkg.proc",
     * and the call template uses that name.
     */
    private String _packageName;        // for packaged stored procedures

    /*-------------------------------- Constructor(s) ---------------------------------------*/
    /**
     * Construct a DbmStoredProcedure object with default package name (null).
     * 
     * @param parent
     *            the parent DbmNode object for this DbmStoredProcedure
     * @param name
     *            the name for this DbmStoredProcedure
     * @param remarks
     *            the remarks for this DbmStoredProcedure
     * @param type
     *            the type for this DbmStoredProcedure
     */
    DbmStoredProcedure(DbmNode parent, String name, String remarks, short type)
    {
        super(parent, name);
        _remarks = remarks;
        _procType = type;
    }

    /**
     * Constructs a DbmStoredProcedure object with optional package (Oracle)
     * 
     * @param parent
     *            the parent DbmNode object for this DbmStoredProcedure
     * @param sqlPackage
     *            the sql package name (Oracle)
     * @param name
     *            the name for this DbmStoredProcedure
     * @param remarks
     *            the remarks for this DbmStoredProcedure
     * @param type
     *            the return type for this DbmStoredProcedure
     */
    DbmStoredProcedure(DbmNode parent, String sqlPackage, String name, String remarks, short type)
    {
        this(parent, name, remarks, type);
        _packageName = sqlPackage;
    }

    /*-------------------------------- static method(s) ---------------------------------------*/

    /**
     * Export the return type for this DbmStoredProcedure object as a String.
     * 
     * @param type
     *            the return type
     * @return a String representation of the Stored Procedure return type for this
     *         DbmStoredProcedure object.
     */
    public static String interpretReturnsResult(short type)
    {
        switch (type)
        {
        case DatabaseMetaData.procedureNoResult:
            return "No"; //$NON-NLS-1$

        case DatabaseMetaData.procedureReturnsResult:
            return "Yes"; //$NON-NLS-1$

        case DatabaseMetaData.procedureResultUnknown:
            return "Unknown"; //$NON-NLS-1$

        // RETURNS_CURSOR is a local value outside the JDBC procedure constants, set only by
        // getProcType.
        case RETURNS_CURSOR:
            return "Yes - ResultSet Cursor"; //$NON-NLS-1$

        default:
            assert false : "Procedure type is illegal"; //$NON-NLS-1$
            return "Procedure type is illegal"; //$NON-NLS-1$
        }
    }

    /*-------------------------------- Instance method(s) -------------------------------------*/
    /**
     * Get the remarks for this DbmStoredProcedure
     * 
     * @return the remarks for this DbmStoredProcedure
     */
    public String getRemarks()
    {
        return _remarks;
    }

    /**
     * Get the database server for this DbmStoredProcedure
     * 
     * @return the database server for this DbmStoredProcedure
     */
    public IDatabaseServer getDatabaseServer()
    {
        return getRoot().getVendorID();
    }

    /**
     * Get the procedure type for this DbmStoredProcedure - maps to either ResultSet or Cursor.
     * <li>procedureResultUnknown</li>
     * <li>procedureNoResult</li>
     * <li>procedureReturnsResult</li>
     * <li>procedureReturnsCursor</li>
     * <p>
     * Cursors are an Oracle-specific type - not covered by JDBC
     * 
     * @return the procedure type
     */
    public short getProcType()
    {
        // Parameters must load first so the return type name is known; once rewritten to
        // RETURNS_CURSOR, _procType keeps that value.
        loadParams();
        // interpret the procedure type for 'returns cursor'
        if ((_procType == DatabaseMetaData.procedureReturnsResult &&
                ((_returnSqlTypeName != null) && (0 == _returnSqlTypeName.compareTo(ORACLE_REF_CURSOR_TYPE)))))
        {
            _procType = RETURNS_CURSOR;
        }

        return _procType;
    }

    /**
     * Check whether the stored procedure uses input parameters only.
     * 
     * @return true if there are no output, input/output or unknown parameters
     */
    public boolean usesInputsOnly()
    {
        loadParams();
        return (_inputOutputParamCount + _outputParamCount + _unknownParamCount) == 0;
    }

    /**
     * Returns true if the stored procedure params use SQL_TYPE_OTHER for input params - otherwise
     * returns false.
     * 
     * @return true if the stored procedure params use SQL_TYPE_OTHER for input params  - otherwise
     *         returns false.
     */
    public boolean usesSqlTypeOTHERInParms()
    {
        loadParams();
        return _sqlTypeOTHERInParms;
    }

    /**
     * Get the usability status of this DbmStoredProcedure
     * 
     * @return DbmStoredProcedure usabity status - true, if this Stored procedure can be executed,
     *         false otherwise.
     */
    public boolean isUsable()
    {
        return _usable;
    }

    /**
     * Get the Stored Procedure parameters - only Input is returned.
     * 
     * @return the Stored Procedure Input parameters
     */
    public List<DbmProcedureColumn> getInParams()
    {
        if (_inParams == null)
        {
            // Which column types count as inputs depends on the server type, so the same procedure
            // can give a different list on another server.
            int[] allowedValues = DbmDatabase.getStoredProcedureInColumnTypes(getDatabaseServer().getType());
            _inParams = new ArrayList<DbmProcedureColumn>();
            // Select only input columns of a Stored Procedure
            for (DbmProcedureColumn col : getAllParams())
            {
                for (int allowedValue : allowedValues)
                {
                    if (col.getColumnType() == allowedValue)
                    {
                        _inParams.add(col);
                        // The break stops the same column from being added twice when an allowed
                        // value is listed more than once.
                        break;
                    }
                }
            }
        }
        return _inParams;
    }

    /**
     * Get the syntax for calling the Stored Procedure.
     * 
     * @return a call escape string with place-holders for the input parameters, eg:
     *         { call sp-name (?,...) }
     */
    public String getSyntaxTemplate()
    {
        return generateSyntaxTemplate(getInParams());
    }

    /**
     * Get the complete syntax including output parameters for calling the Stored Procedure.
     * 
     * @return a fully formatted string that is enough for calling this Stored Procedure.
     */
    public String getCompleteSyntaxTemplate()
    {
        loadParams();
        return generateSyntaxTemplate(_allParams);
    }

    /**
     * @return the sql parameters
     */
    public List<DbmProcedureColumn> getAllParams()
    {
        loadParams();
        return _allParams;
    }

    @Override
    public String getName()
    {
        if (_packageName != null )
        {
            StringBuilder sb = new StringBuilder();
            sb.append(getPackageName());
            sb.append("."); //$NON-NLS-1$
            sb.append(super.getName());

            return sb.toString();
        }
        else
        {
            return super.getName();
        }
    }

    /**
     * Oracle only - get the package
     * 
     * @return the package
     */
    public String getPackageName()
    {
        return _packageName;
    }

    @Override
    public String getFullName()
    {
        final char separator = '.';
        StringBuilder sb = new StringBuilder();
        String catalog = getCatalog();
        String schema = getSchema();
        String packageName = getPackageName();

        if (catalog != null)
        {
            sb.append(catalog).append(separator);
        }
        if (schema != null)
        {
            sb.append(schema).append(separator);
        }
        if (packageName != null)
        {
            sb.append(packageName).append(separator);
        }
        sb.append(super.getName());

        return sb.toString();
    }

    /**
     * Get the number of input parameters.
     * 
     * @return Returns the inputParamCount.
     */
    public int getInputParameterCount()
    {
        loadParams();
        return _inputParamCount;
    }

    /**
     * Get the number of output parameters.
     * 
     * @return Returns the outputParamCount.
     */
    public int getOutputParameterCount()
    {
        loadParams();
        return _outputParamCount;
    }

    /**
     * Get the number of parameters that are both input and output.
     * 
     * @return Returns the inputOutputParamCount.
     */
    public int getInputOutputParameterCount()
    {
        loadParams();
        return _inputOutputParamCount;
    }

    /**
     * Get the number of result parameters.
     * 
     * @return Returns the resultParamCount.
     */
    public int getResultParameterCount()
    {
        loadParams();
        return _resultParamCount;
    }

    /**
     * Get the number of return parameters.
     * 
     * @return Returns the returnParamCount.
     */
    public int getReturnParameterCount()
    {
        loadParams();
        return _returnParamCount;
    }

    /**
     * Get the number of unknown parameters.
     * 
     * @return Returns the unknownParamCount.
     */
    public int getUnknownParameterCount()
    {
        loadParams();
        return _unknownParamCount;
    }

    /*-------------------------------- Package-only methods ----------------------------------*/

    /**
     * Set the usability status to false.
     */
    void setUnusable()
    {
        _usable = false;
    }

    /**
     * Collect the parameter metadata for this DbmStoredProcedure
     */
    private void loadParams()
    {
        if (_allParams == null)
        {
            DbmDatabase dbm = getRoot();
            // Uses the bare name, never the package-qualified getName, to look up the parameters.
            _allParams = dbm.loadStoredProcedureColumns(this, super.getName());

            for (DbmProcedureColumn col : _allParams)
            {
                // note any parameters of SQL type OTHER
                if (col.getSqlDataType() == Types.OTHER) {
                    // A single OTHER parameter of any direction sets this flag, although its name
                    // speaks only of input parameters.
                    _sqlTypeOTHERInParms = true;
                }

                switch (col.getColumnType())
                {
                    case DatabaseMetaData.procedureColumnIn:
                        _inputParamCount++;
                        break;

                    case DatabaseMetaData.procedureColumnInOut:
                        _inputOutputParamCount++;
                        break;

                    case DatabaseMetaData.procedureColumnOut:
                        _outputParamCount++;
                        break;

                    case DatabaseMetaData.procedureColumnReturn:
                        _returnSqlTypeName = col.getTypeName();
                        _returnParamCount++;
                        break;

                    case DatabaseMetaData.procedureColumnResult:
                        _resultParamCount++;
                        break;

                    case DatabaseMetaData.procedureColumnUnknown:
                        _unknownParamCount++;
                        break;

                    default:
                        // A driver value outside the six JDBC constants aborts loading partway
                        // through, leaving _allParams set and the counters only partly filled.
                        throw new IllegalStateException("Unknown Procedure Column type, " + col.getColumnType()); //$NON-NLS-1$
                }
            }
        }

        // Mark this procedure as unusable if
        // 1. it's status is unknown or
        // 2. uses any unknown parameters
        if ((_procType == DatabaseMetaData.procedureResultUnknown) || (_unknownParamCount != 0))
        {
            setUnusable();
        }
    }

    /**
     * Build the call syntax; a return parameter becomes the "? = " prefix rather than a
     * parameter placeholder.
     * 
     * @param parameters
     * @return the syntax
     */
    private String generateSyntaxTemplate(List<DbmProcedureColumn> parameters)
    {
        // Only the count of non-return parameters matters for the template; their order and
        // direction are not used.
        boolean returnParamExists = false;
        int paramCount = 0;

        // Generate syntax outline based on number of parameters
        for (DbmProcedureColumn col : parameters)
        {
            if (col.getColumnType() == DatabaseMetaData.procedureColumnReturn)
            {
                if (returnParamExists)
                {
                    // At most one return column is allowed; a second one makes building the
                    // template throw.
                    throw new IllegalStateException("Already have one return column."); //$NON-NLS-1$
                }
                returnParamExists = true;
            }
            else
            {
                paramCount++;
            }
        }

        StringBuilder sb = new StringBuilder();

        sb.append("{ ");     //$NON-NLS-1$
        if (returnParamExists)
        {
            sb.append("? = "); //$NON-NLS-1$
        }

        sb.append("call ") //$NON-NLS-1$
            .append(this.getName());

        // For example, one return column plus two others gives "{ ? = call p (?,?) }"; with no
        // parameters the result is "{ call p}".
        if (paramCount > 0)
        {
            sb.append(" ("); //$NON-NLS-1$
            for (int i = 0; i < paramCount; i++)
            {
                sb.append("?"); //$NON-NLS-1$
                if (i < paramCount - 1)
                {
                    sb.append(","); //$NON-NLS-1$
                }
            }
            sb.append(") "); //$NON-NLS-1$
        }

        sb.append("}"); //$NON-NLS-1$

        return sb.toString();
    }

    public String getCatalog()
    {
        // The parent is assumed to be a DbmStoredProcedures node; any other parent makes the cast
        // throw ClassCastException.
        DbmStoredProcedures parent = (DbmStoredProcedures) getParent();
        return parent.getCatalog();
    }

    public String getSchema()
    {
        DbmStoredProcedures parent = (DbmStoredProcedures) getParent();
        return parent.getSchema();
    }

    @Override
    protected Collection<? extends DbmNode> loadChildren()
    {
        return null;
    }

} // End of DbmStoredProcedure class
