package com.zenvavio.transformer.caller;

import java.sql.SQLException;

/**
 * A CaughtSQLException is thrown if an SQLException is detected. The SQLException itself is its nested cause.
 */
public class CaughtSQLException extends RuntimeException {

    public CaughtSQLException(SQLException e) {
        // The message is copied from the SQLException, so getMessage matches the cause.
        super(e.getMessage(), e);
    }

    @Override
    public SQLException getCause() {
        // The cast is safe only because the sole constructor stores an SQLException as the cause.
        return (SQLException) super.getCause();
    }

}
