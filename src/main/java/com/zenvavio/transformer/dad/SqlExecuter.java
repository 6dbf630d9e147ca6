/*
 * Wraps a JDBC statement built from an auto query definition: subclasses set _query, _auto and
 * _sqlString, and may fill _types with each column's SQL type. getPreparedStatement prepares the
 * SQL as a call or a plain statement. populateStatement binds values from a node tree by position.
 * The where-clause helpers work as a pair: getWhereClauseSQL fills _placeHolders, and only then
 * can populateStatementForWhere or populateParameterForWhere bind values to those placeholders.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SqlExecuter
{
    /*
     * Statement wrapper for Jdbc
     */
    
    protected String _sqlString;
    protected SqlQueryDefinition _query;
    protected SqlAutoQuery _auto;
    protected List<SqlNodeSpec> _placeHolders;
    
    protected Map<String,Integer> _types = new HashMap<String, Integer>();
    
    public PreparedStatement getPreparedStatement(Connection conn) throws SQLException
    {
        // Functions go through prepareCall; the CallableStatement it returns is also a
        // PreparedStatement, so callers handle both cases the same way.
        if (_query.isFunction())
            return conn.prepareCall(_sqlString);
        return conn.prepareStatement(_sqlString);
    }
    
    public PreparedStatement getPreparedStatement(ActionRuntime runtime) throws SQLException
    {
        // Hands this executer to the runtime, which decides how the statement is obtained.
        return runtime.getPreparedStatement(this);
    }
    
    public void validateColumns() throws ActionException
    {
        // Zero columns means the auto query has nothing to bind or build SQL from, so it is
        // rejected as a configuration error.
        int columnCount = _auto.getSqlAutoResultColumnCount();
        if (columnCount == 0)
            throw new ConfigurationRelatedActionException("No columns for the SQLResultSet have been loaded with data");
    }

    public SqlQueryDefinition getQuery()
    {
        return _query;
    }
    
    public String getSqlString()
    {
        return _sqlString;
    }
    
    public boolean isUsingGeneratedKeys()
    {
        return false;
    }
    
    public String getDataSourceName()
    {
        return _query.getDataSource().toString();
    }
    
    protected String getTableNames(SqlAutoQuery query)
    {
        // A set, so a table that several columns share is listed once; HashSet leaves the order of
        // the joined names unspecified.
        Set<String> names = new HashSet<String>(); 
        
        int columnCount = query.getSqlAutoResultColumnCount();
        for (int i = 0; i < columnCount; i++) 
        {
            SqlAutoResultColumn column = query.getSqlAutoResultColumn(i);
            String columnName = column.getColumnSpec().getQualifiedColumnName().toString();
            // Splits at the last dot, so "ORDERS.ID" gives "ORDERS" and "S.ORDERS.ID" gives
            // "S.ORDERS"; a name with no dot adds no table.
            int index = columnName.lastIndexOf(".");
            if (index > -1)
                names.add(columnName.substring(0, index));
        }
        
        StringBuilder sb = new StringBuilder();
        for (Iterator it = names.iterator(); it.hasNext();) {
            sb.append(it.next());
            if (it.hasNext())
                sb.append(", ");
            
        }
        return sb.toString();
    }
    
    /**
     * Replaces _placeHolders on every call, so the where values must be bound after the latest
     * call. With no condition the result is empty.
     */
    protected String getWhereClauseSQL(SqlAutoQuery query)
    {
        StringBuilder sb = new StringBuilder();
        _placeHolders = new java.util.ArrayList<SqlNodeSpec>();
        SqlCondition whereCond = query.getWhereCondition();
        if (whereCond != null)
        {
            sb.append(" WHERE ");
            whereCond.generateSql(false, sb, _placeHolders);
        }
        return sb.toString();
    }
    
    protected void populateStatement(PreparedStatement stmt, MomNode values) throws SQLException, DataException
    {
        ComplexNode cn = (ComplexNode) values;
        if (cn != null)
        {
            DadNode dn = cn.getDadNode();
            ComplexContentInterface cci = dn.dgetComplexContent(DadNode.RUNTIME_TREE);
            // Child i binds to JDBC parameter i + 1 (JDBC indexes start at 1), so child order must
            // match the placeholder order in _sqlString.
            for (int i = 0; i < cci.dgetChildCount(); i++) {
                boolean isSet = false;
                DadNode kid = cci.dgetChild(i);
                SimpleNode node = (SimpleNode) cn.getChild(i, 0);
                Object sqlValue = null;
                if (node != null) {
                    Object value = node.getObjectValue();
                    String name = kid.getName().toString();
                    // The type is looked up by the child's name, so typed binding happens only
                    // when that name matches a key cached in _types.
                    Integer type = _types.get(name);
                    if (value != null) {
                        BOTValueAdapter adapter = kid.dgetBOT().getBOTValueAdapter();
                        sqlValue = adapter.sqlFromTransformer(value);
                        // With a known type the adapter binds the value itself; without one, the
                        // converted sqlValue falls through to setObject below.
                        if (type != null) {
                            adapter.sqlFromTransformer(stmt, i + 1, type.intValue(), value);
                            isSet = true;
                        }
                    } else if (type != null) {
                        // A null value with a known type becomes a typed SQL NULL; with no type,
                        // or with no node at all, setObject binds plain null.
                        stmt.setNull(i + 1, type.intValue());
                        isSet = true;
                    }
                }
                if (!isSet)
                    stmt.setObject(i + 1, sqlValue);
            }
        }
    }
    
    protected void populateStatementForWhere(PreparedStatement stmt, Object input, int startCount) throws SQLException, DataException
    {
        // startCount is the JDBC index of the first where placeholder; for example, after three
        // SET parameters it is 4.
        int i = startCount;
        for (SqlNodeSpec node : _placeHolders) {
            Object params = node.rgetJdbcObject((Object[]) input);
            stmt.setObject(i, params);
            ++i;
        }
    }
    
    protected void populateParameterForWhere(PreparedStatement stmt, String name, Object value, int initialCount) throws SQLException, DataException
    {
        int i = initialCount;
        for (SqlNodeSpec node : _placeHolders) {
            // Every placeholder with a matching name is bound, so a parameter used twice in the
            // condition gets both positions set; the index still advances for the others.
            if (node.getParameterName().toString().equals(name)) {
                BOTValueAdapter adapter = node.dgetBOT().getBOTValueAdapter();
                stmt.setObject(i, adapter.sqlFromTransformer(value));
            }
            ++i;
        }
    }
    
    protected static SqlAutoQuery getAndCheckAutoQuery(SqlQueryDefinition query) 
    {
        // Throws an unchecked exception, so constructors that call this fail at once for a
        // definition without an auto query.
        SqlAutoQuery auto = query.getSqlOrigin().getSqlAutoQuery();
        if (auto == null)
            throw new java.lang.IllegalArgumentException("Only SQL Query Definitions With an Auto Query may be used.");
        return auto;
    }
}
