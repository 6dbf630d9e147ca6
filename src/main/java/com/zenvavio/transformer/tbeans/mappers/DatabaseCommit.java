/*
 * Commits the current transaction on the connection that DatabaseConnectionAction supplies, and
 * reports any failure as a CaughtSQLException.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.caller.CaughtSQLException;
import com.zenvavio.transformer.mom.ActionException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Action bean to commit a transaction on the named database.
 */

public class DatabaseCommit extends DatabaseConnectionAction {
    protected void doAction(Connection c) throws ActionException {
        try {
            c.commit();
        } catch (SQLException e) {
            throw new CaughtSQLException(e);
        }
    }
}
