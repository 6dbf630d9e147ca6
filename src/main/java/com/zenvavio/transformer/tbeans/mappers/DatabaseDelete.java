/*
 * Deletes the rows matched by the WHERE clause of the configured query and returns how many rows
 * were affected.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.SqlDeleter;
import com.zenvavio.transformer.dad.SqlQueryDefinition;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.MomNode;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Action function to delete the rows matched by the WHERE clause of the configured SQL query.
 *
 */

public class DatabaseDelete extends DatabaseActionFunctionWithWhere {
    protected int doSql(ActionRuntime runtime, SqlQueryDefinition query, MomNode mn, Object[] where) throws SQLException, ActionException, DataException {
        // The order matters: check the columns, prepare the statement, bind the WHERE values from
        // the input array, then execute. The row count goes back to
        // DatabaseActionFunctionWithWhere, which writes it out.
        SqlDeleter del = query.rgetDeleter();
        del.validateColumns();
        PreparedStatement ps = del.getPreparedStatement(runtime);
        del.setWhereParameters(ps, where);
        return del.execute(ps);
    }
}
