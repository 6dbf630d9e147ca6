/*
 * Updates rows for one node through the query's updater. Its columns are validated and a statement
 * is prepared. The where values are bound, then the statement is executed with the node's values,
 * and the updater's count is returned.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.SqlQueryDefinition;
import com.zenvavio.transformer.dad.SqlUpdater;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.MomNode;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DatabaseUpdate extends DatabaseActionFunctionWithWhere
{
    @Override
    protected int doSql(ActionRuntime runtime, SqlQueryDefinition query, MomNode mn, Object[] where) throws SQLException, ActionException, DataException
    {
        SqlUpdater up = query.rgetUpdater();
        up.validateColumns();
        PreparedStatement ps = up.getPreparedStatement(runtime);
        // Where values are bound before execute, which supplies the node's column values.
        up.setWhereParameters(ps, where);
        return up.execute(ps, mn);
    }
}
