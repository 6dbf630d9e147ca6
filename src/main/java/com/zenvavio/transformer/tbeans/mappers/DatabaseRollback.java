/*
 * Rolls back the transaction on the connection supplied by the DatabaseConnectionAction base,
 * rethrowing any SQLException as CaughtSQLException.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.caller.CaughtSQLException;
import com.zenvavio.transformer.mom.ActionException;

import java.sql.Connection;
import java.sql.SQLException;

public class DatabaseRollback extends DatabaseConnectionAction
{
    protected void doAction(Connection c) throws ActionException
    {
        try
        {
            c.rollback();
        }
        catch (SQLException e)
        {
            throw new CaughtSQLException(e);
        }
    }
}
