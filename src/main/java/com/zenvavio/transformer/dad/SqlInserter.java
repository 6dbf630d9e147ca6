/*
 * Builds an INSERT statement from an auto query when constructed, then binds node values to it by
 * position and executes it. Building the column list also caches each column's SQL type in _types,
 * which populateStatement uses for typed binding. When generated keys are requested, the statement
 * is prepared to return them, and getResults reads one key.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.database.dbmetamodel.DbmColumn;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.MomNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlInserter extends SqlExecuter
{
    boolean _withGeneratedKeys;
        
    public SqlInserter(SqlQueryDefinition query, boolean withGeneratedKeys)
    {
        _query = query;
        _auto = getAndCheckAutoQuery(query);
        // This must run in the constructor, because it fills _types before any populateStatement
        // call; for columns ORDERS.ID and ORDERS.TOTAL the SQL is "INSERT INTO ORDERS (ID, TOTAL)
        // VALUES (?,?)".
        _sqlString = creatInsertSQL(_auto);
        _withGeneratedKeys = withGeneratedKeys;
    }
    
    @Override
    public PreparedStatement getPreparedStatement(Connection conn) throws SQLException
    {
        return conn.prepareStatement(_sqlString, _withGeneratedKeys? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
    }
    
    @Override
    public boolean isUsingGeneratedKeys()
    {
        return _withGeneratedKeys;
    }
        
    public SqlInserter(SqlQueryDefinition query) throws SQLException
    {
        this(query, false);
    }
    
    public void execute(PreparedStatement ps, MomNode values) throws SQLException, DataException
    {
        populateStatement(ps, values);
        ps.execute();
    }
     
    public Object getResults(PreparedStatement ps, int size) throws SQLException
    {
        if (_withGeneratedKeys) {
            ResultSet rs = ps.getGeneratedKeys();
            // Exactly one key row is accepted; a second row raises SQLException, and no row, or
            // generated keys turned off, gives null.
            if (rs.next()) {
                Object result = rs.getObject(1);
                if (rs.next())
                    throw new SQLException("Multiple generated keys are not supported.");
                rs.close();
                // With size 0 the key is returned bare; otherwise it goes in the last slot of a
                // new array and the rest stay null, so size 3 gives [null, null, key].
                if (size == 0)
                    return result;
                Object[] resultArray = new Object[size];
                resultArray[resultArray.length - 1] = result;
                return resultArray;
            }
        }
        return null;
    }
    
    private String creatInsertSQL (SqlAutoQuery query)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append(getTableNames(query));
        sb.append(" (");
        sb.append(getAndCacheUnqualifiedColumnNames(query));
        sb.append(") VALUES (");
        // one placeholder per column
        int columnCount = query.getSqlAutoResultColumnCount();
        for (int i = 0; i < columnCount; i++) 
        {
            sb.append("?");
            if (i < columnCount - 1)
                sb.append(",");
        }
        sb.append(")");
        return sb.toString(); 
    }
    
    private String getAndCacheUnqualifiedColumnNames(SqlAutoQuery query)
    {
        StringBuilder sb = new StringBuilder();
        int columnCount = query.getSqlAutoResultColumnCount();
        for (int i = 0; i < columnCount; i++) {
            SqlAutoResultColumn column = query.getSqlAutoResultColumn(i);
            SqlColumnSpec spec = column.getColumnSpec();
            DbmColumn dbc = spec.dgetDbmColumn();
            String name = dbc.getName();
            // Keyed by the unqualified column name, so a value node's name must equal the column
            // name to get typed binding.
            _types.put(name, dbc.getSqlType());
            sb.append(name);
            if (i < columnCount - 1)
                sb.append(", ");
        }
        return sb.toString();
    }

}
