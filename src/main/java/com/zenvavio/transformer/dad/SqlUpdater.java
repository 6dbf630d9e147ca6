package com.zenvavio.transformer.dad;

import com.zenvavio.database.dbmetamodel.DbmColumn;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.MomNode;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Builds an UPDATE statement from an auto query: one "name = ?" placeholder per result column,
 * then the WHERE clause, so SET parameters come before WHERE parameters.
 */
public class SqlUpdater extends SqlExecuter
{

    /*--------------------------------------------------------------------
    * constructor.
    * Creates the SQL, which might be expensive, only once.
    * Then the class instances can be used (over and over again)
    * relatively cheaply.
    */
    public SqlUpdater(SqlQueryDefinition query)
    {
        super();
        _query = query;
        _auto = getAndCheckAutoQuery(query);
        _sqlString = createUpdateSQL(_auto);
    }

    public void setWhereParameter(
            PreparedStatement ps,
            String name,
            Object whereParameter)
            throws SQLException, DataException
    {
        // * how many output columns to we have?
        // * they will be #1, #2 etc. now we need the next ones up...
        // * There could be none.
        DadNode dn = _auto.getDadNode();
        ComplexContentInterface cci =
                dn.dgetComplexContent(DadNode.RUNTIME_TREE);
        // SET placeholders take indexes 1..n, so the first WHERE placeholder is n + 1; with three
        // columns the WHERE value goes to index 4, and with none it goes to index 1.
        int i = cci.dgetChildCount() + 1;
        populateParameterForWhere(ps, name, whereParameter, i);
    }

    public void setWhereParameters(
            PreparedStatement ps,
            Object[] whereParameters )
            throws SQLException, DataException
    {
        // * how many output columns to we have?
        // * they will be #1, #2 etc. now we need the next ones up...
        // * There could be none.
        DadNode dn = _auto.getDadNode();
        ComplexContentInterface cci =
                dn.dgetComplexContent(DadNode.RUNTIME_TREE);
        // Same offset as setWhereParameter; the array's WHERE values are numbered from childCount
        // + 1 onward.
        int i = cci.dgetChildCount();
        populateStatementForWhere(ps, whereParameters, i + 1);
    }

    /*--------------------------------------------------------------------
    * For running the SQL.
    */
    public int execute(
            PreparedStatement ps,
            MomNode values )
            throws SQLException, DataException
    {
        // Fills the SET placeholders from values; WHERE parameters must be set separately through
        // setWhereParameter(s) before executing.
        populateStatement(ps, values);
        // Returns the row count reported by the driver.
        return ps.executeUpdate() ;
    }

    private String createUpdateSQL(SqlAutoQuery query)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(getTableNames(query));
        sb.append(" SET ");
        int columnCount = query.getSqlAutoResultColumnCount();
        for (int i = 0; i < columnCount; i++)
        {
            SqlAutoResultColumn col = query.getSqlAutoResultColumn(i);
            SqlColumnSpec spec = col.getColumnSpec();
            String name = spec.getQualifiedColumnName().toString();
            DbmColumn dbc = spec.dgetDbmColumn();
            // Records the SQL type under the qualified column name so values can be bound with the
            // matching type later.
            _types.put(name, dbc.getSqlType());
            sb.append(name);
            sb.append(" = ?");
            // A comma only between items, so two columns give "a = ?, b = ?" with no trailing
            // separator.
            if (i < columnCount - 1)
            {
                sb.append(", ");
            }
        }
        sb.append(getWhereClauseSQL(query));

        return sb.toString();
    }

}
