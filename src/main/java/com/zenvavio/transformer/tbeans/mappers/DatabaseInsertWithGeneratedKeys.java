/*
 * Inserts a node like DatabaseInsert, but asks the query for an inserter with the flag true and
 * keeps it in a field. getResults later uses that inserter to prepare the statement again and read
 * a result set of the requested size. The results are written to a SimpleNode destination, with
 * BigDecimal values narrowed to BigInteger.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.SqlInserter;
import com.zenvavio.transformer.dad.SqlQueryDefinition;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DatabaseInsertWithGeneratedKeys extends DatabaseInsert
{
    /**
     * Instance state shared by doSql and getResults; getResults needs doSql to have run first on
     * this object, or the field is still null.
     */
    SqlInserter _inserter;

    protected int doSql(ActionRuntime runtime, SqlQueryDefinition query, MomNode mn, Object[] where) throws SQLException, ActionException, DataException
    {
        _inserter = query.rgetInserter(true);
        _inserter.validateColumns();
        PreparedStatement ps = _inserter.getPreparedStatement(runtime);
        _inserter.execute(ps, mn);
        return -1;
    }

    protected Object getResults(ActionRuntime runtime, int size, int rows) throws SQLException, DataException
    {
        PreparedStatement ps = _inserter.getPreparedStatement(runtime);
        return _inserter.getResults(ps, size);
    }

    protected boolean doWorkAffectsDestination()
    {
        return true;
    }

    protected void updateDestination(Object input, Object dest, Object output, ActionRuntime runtime) throws MomNodeException
    {
        // Destinations that are not SimpleNodes are left unchanged.
        if (dest instanceof SimpleNode)
        {
            Object value = output;
            // toBigInteger drops any fraction, so 42.0 becomes 42 and 7.9 becomes 7.
            if (output instanceof BigDecimal)
                value = ((BigDecimal)output).toBigInteger();
            ((SimpleNode)dest).setObjectValue(value);
        }

    }
}
