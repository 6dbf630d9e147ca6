/*
 * Inserts one node's values through the query's inserter, fetched with the flag false. Its columns
 * are validated, a prepared statement is obtained through the runtime, and the statement is
 * executed with the node.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.SqlInserter;
import com.zenvavio.transformer.dad.SqlQueryDefinition;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.MomNode;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DatabaseInsert extends DatabaseActionFunction
{
    protected int doSql(ActionRuntime runtime, SqlQueryDefinition query, MomNode mn, Object[] where) throws SQLException, ActionException, DataException
    {
        // DatabaseInsertWithGeneratedKeys passes true here instead and later reads results back
        // from the same inserter.
        SqlInserter ins = query.rgetInserter(false);
        ins.validateColumns();
        PreparedStatement ps = ins.getPreparedStatement(runtime);
        ins.execute(ps, mn);
        // Always returns -1 rather than a row count.
        return -1;
    }
}
