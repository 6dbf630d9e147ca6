/*
 * Sets a connection's auto-commit mode to a configured boolean. setProperties reads the flag, and
 * doAction applies it to the connection given by the base class.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.caller.CaughtSQLException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class DatabaseSetAutoCommit extends DatabaseConnectionAction
{
    private final static String AUTO_COMMIT = "AutoCommit";

    private boolean _autoCommit;

    protected void doAction(Connection c) throws ActionException
    {
        try
        {
            c.setAutoCommit(_autoCommit);
        } catch (SQLException e)
        {
            throw new CaughtSQLException(e);
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration config)
    {
        // Called first so the base class still reads its own properties.
        super.setProperties(owner, properties, config);
        // Unboxing the Boolean means a missing AutoCommit entry throws NullPointerException here.
        _autoCommit = (Boolean)properties.get(AUTO_COMMIT);
    }
}
