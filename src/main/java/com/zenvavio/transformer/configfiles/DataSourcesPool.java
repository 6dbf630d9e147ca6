package com.zenvavio.transformer.configfiles;

import com.zenvavio.database.DataSources;
import com.zenvavio.database.dbmetamodel.DbmDatabase;
import com.zenvavio.transformer.dad.SqlExecuter;
import com.zenvavio.transformer.dad.SqlQueryDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pool of connections to a project's named data sources.
 * <p>
 * Design-time connections are opened afresh for each request and belong to the caller, who closes
 * them.
 * <p>
 * Run-time connections are reserved for the thread that asks for them: all the runtimes working in
 * one thread share one connection per data source name, so the input rules, the mapping and the
 * output rules of one service call work through the same connection and transaction. When its
 * runtimes release it the connection stays reserved for its thread, free, together with the
 * prepared statements kept on it (one per query definition or statement helper, reused each time
 * the same one asks again), until the end of the service call closes the thread's connections, or
 * the free connections or the whole pool are closed. A free connection is checked with
 * {@link DataSources#connectionIsValid} before a runtime takes it again, and replaced when it fails.
 */
public class DataSourcesPool
{
    private static final Logger LOG = LoggerFactory.getLogger(DataSourcesPool.class);

    /** The data sources the connections are opened from. */
    private final DataSources _dataSources;

    /** The run-time connections reserved for each thread, by data source name. */
    private final Map<Thread, Map<String, PooledConnection>> _reserved = new HashMap<Thread, Map<String, PooledConnection>>();

    /** The metamodel last built for each connection that is still open. */
    private final Map<Connection, DbmDatabase> _dbms = new HashMap<Connection, DbmDatabase>();

    /**
     * @param dataSources the project's data sources.
     */
    public DataSourcesPool(DataSources dataSources)
    {
        // The data sources are held as given, not copied.
        _dataSources = dataSources;
    }

    /**
     * Returns the error message for the named data source, or null when it has no error.
     */
    public String getErrorMessage(String dataSourceName)
    {
        return _dataSources.getErrorMessage(dataSourceName);
    }

    /**
     * Opens a new connection to the named data source; the caller closes it.
     */
    public Connection getDesignTimeConnection(String dataSourceName) throws SQLException
    {
        // This connection is never recorded in the pool. Its metamodel, if one is built, is
        // dropped in getDbmDatabase once the connection is found closed.
        return openConnection(dataSourceName);
    }

    /**
     * Returns the connection to the named data source reserved for the current thread, and records
     * that the runtime uses it until it releases its connections.
     */
    public synchronized Connection getRunTimeConnection(String dataSourceName, RuntimeContextProvider runtime) throws SQLException
    {
        // All pool state is guarded by this object's monitor. The private helpers below rely on
        // the caller holding it, so every method that touches _reserved or _dbms must stay
        // synchronized.
        return reserve(dataSourceName, runtime)._connection;
    }

    /**
     * Returns the prepared statement kept for the query definition on the connection to its data
     * source, preparing the definition's SQL the first time; function queries are prepared as calls.
     */
    public synchronized PreparedStatement getPreparedStatement(RuntimeContextProvider runtime, SqlQueryDefinition query) throws SQLException
    {
        // The data source's toString must equal the name used elsewhere for the same source, or a
        // second connection is opened.
        PooledConnection pc = reserve(query.getDataSource().toString(), runtime);
        // Statements are kept per connection, so the same query on another thread's connection
        // gets its own statement.
        PreparedStatement ps = pc._statements.get(query);
        if (ps == null)
        {
            if (query.isFunction())
            {
                // prepareCall gives a CallableStatement, which function queries need.
                ps = pc._connection.prepareCall(query.dgetSql());
            }
            else
            {
                ps = pc._connection.prepareStatement(query.dgetSql());
            }
            // The statement stays cached until closePreparedStatements is called for the query or
            // its connection is closed.
            pc._statements.put(query, ps);
        }
        return ps;
    }

    /**
     * Returns the prepared statement kept for the statement helper (selecter, inserter, updater or
     * deleter) on the connection to its data source, letting the helper prepare it the first time.
     */
    public synchronized PreparedStatement getPreparedStatement(RuntimeContextProvider runtime, SqlExecuter executer) throws SQLException
    {
        PooledConnection pc = reserve(executer.getDataSourceName(), runtime);
        PreparedStatement ps = pc._statements.get(executer);
        if (ps == null)
        {
            // From here on the pool owns the statement and closes it.
            ps = executer.getPreparedStatement(pc._connection);
            pc._statements.put(executer, ps);
        }
        return ps;
    }

    /**
     * Ends the runtime's use of its connections; they stay reserved for their threads. When the
     * runtime failed, work not yet committed on them is rolled back; a connection that cannot roll
     * back is closed.
     */
    public synchronized void releaseRunTimeConnections(RuntimeContextProvider runtime, boolean failed)
    {
        // A runtime may hold connections in several threads' maps, so every map is scanned.
        for (Map<String, PooledConnection> connections : _reserved.values())
        {
            for (Iterator<PooledConnection> it = connections.values().iterator(); it.hasNext();)
            {
                PooledConnection pc = it.next();
                // The remove must stay on the left: it has to happen whether or not the run
                // failed, and && skips the right side otherwise.
                if (pc._users.remove(runtime) && failed)
                {
                    try
                    {
                        // In auto-commit mode every statement is already committed, so there is
                        // nothing to roll back.
                        if (!pc._connection.getAutoCommit())
                        {
                            pc._connection.rollback();
                        }
                    }
                    catch (SQLException e)
                    {
                        LOG.warn("Could not roll back a failed run, closing its connection", e);
                        close(pc);
                        // Remove through the iterator, since changing the map directly while
                        // looping over it throws ConcurrentModificationException.
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Closes the prepared statements kept for the query definition.
     */
    public synchronized void closePreparedStatements(SqlQueryDefinition query)
    {
        closeStatements(query);
    }

    /**
     * Closes the prepared statements kept for the statement helper.
     */
    public synchronized void closePreparedStatements(SqlExecuter executer)
    {
        closeStatements(executer);
    }

    /**
     * Closes the connections reserved for the current thread, with their prepared statements.
     */
    public synchronized void closeConnectionsReservedForThread()
    {
        // Connections still listed as in use by runtimes are closed too.
        Map<String, PooledConnection> connections = _reserved.remove(Thread.currentThread());
        if (connections != null)
        {
            for (PooledConnection pc : connections.values())
            {
                close(pc);
            }
        }
    }

    /**
     * Closes the reserved connections that no runtime is using, with their prepared statements.
     */
    public synchronized void closeFreeConnections()
    {
        for (Iterator<Map<String, PooledConnection>> threads = _reserved.values().iterator(); threads.hasNext();)
        {
            Map<String, PooledConnection> connections = threads.next();
            for (Iterator<PooledConnection> it = connections.values().iterator(); it.hasNext();)
            {
                PooledConnection pc = it.next();
                // Free means no runtime is listed as using it.
                if (pc._users.isEmpty())
                {
                    close(pc);
                    it.remove();
                }
            }
            // Drop a thread's map once it is empty, so the thread itself is not kept.
            if (connections.isEmpty())
            {
                threads.remove();
            }
        }
    }

    /**
     * Closes every connection of the pool, in use or free, with its prepared statements.
     */
    public synchronized void closeDataSourcesPool()
    {
        for (Map<String, PooledConnection> connections : _reserved.values())
        {
            for (PooledConnection pc : connections.values())
            {
                close(pc);
            }
        }
        _reserved.clear();
        // This also forgets the metamodels of design-time connections that are still open.
        _dbms.clear();
    }

    /**
     * Returns the metamodel of the database behind the connection. The one built for the connection
     * is kept and returned again while the connection is open, unless it was built with the other
     * choice of revealing catalogs and schemas.
     */
    public synchronized DbmDatabase getDbmDatabase(Connection connection, boolean revealCatalogsAndSchemas) throws SQLException
    {
        // Forget the metamodels of connections closed since, such as design-time ones.
        for (Iterator<Connection> it = _dbms.keySet().iterator(); it.hasNext();)
        {
            // A connection whose state cannot be read counts as closed here.
            if (isClosed(it.next()))
            {
                it.remove();
            }
        }
        DbmDatabase dbm = _dbms.get(connection);
        // The metamodel is replaced, not kept alongside, so alternating the reveal choice rebuilds
        // it every call.
        if (dbm == null || dbm.wasAskedToRevealCatalogsAndSchemas() != revealCatalogsAndSchemas)
        {
            dbm = new DbmDatabase(connection, revealCatalogsAndSchemas);
            _dbms.put(connection, dbm);
        }
        return dbm;
    }

    /**
     * Takes the connection to the named data source reserved for the current thread for the
     * runtime, opening one when there is none or the free one no longer works.
     */
    private PooledConnection reserve(String dataSourceName, RuntimeContextProvider runtime) throws SQLException
    {
        // Keyed by the Thread object: a thread's entry stays until its connections are closed
        // through one of the close methods.
        Map<String, PooledConnection> connections = _reserved.get(Thread.currentThread());
        if (connections == null)
        {
            connections = new HashMap<String, PooledConnection>();
            _reserved.put(Thread.currentThread(), connections);
        }
        PooledConnection pc = connections.get(dataSourceName);
        // A connection is only checked when free, so a runtime already using it never has it
        // replaced underneath. A freshly opened connection is not checked.
        if (pc != null && pc._users.isEmpty() && !_dataSources.connectionIsValid(dataSourceName, pc._connection))
        {
            // Closing drops the kept statements, so they are prepared again on the new connection.
            close(pc);
            connections.remove(dataSourceName);
            pc = null;
        }
        if (pc == null)
        {
            // If opening throws, the runtime is not recorded, though the thread's map may remain,
            // empty.
            pc = new PooledConnection(openConnection(dataSourceName));
            connections.put(dataSourceName, pc);
        }
        // The set compares by identity, so a runtime counts once however often it asks; one
        // release ends all its uses of the connection.
        pc._users.add(runtime);
        return pc;
    }

    private Connection openConnection(String dataSourceName) throws SQLException
    {
        DataSource ds = _dataSources.getDataSource(dataSourceName);
        if (ds == null)
        {
            // When no error is recorded for the source, the exception message is null.
            throw new SQLException(getErrorMessage(dataSourceName));
        }
        return ds.getConnection();
    }

    private void closeStatements(Object owner)
    {
        for (Map<String, PooledConnection> connections : _reserved.values())
        {
            for (PooledConnection pc : connections.values())
            {
                // This removes the owner's statement from every connection of every thread.
                PreparedStatement ps = pc._statements.remove(owner);
                if (ps != null)
                {
                    closeQuietly(ps);
                }
            }
        }
    }

    private void close(PooledConnection pc)
    {
        // Copy and clear first, so the map is empty even if closing a statement throws an
        // unchecked exception.
        List<PreparedStatement> statements = new ArrayList<PreparedStatement>(pc._statements.values());
        pc._statements.clear();
        for (PreparedStatement ps : statements)
        {
            closeQuietly(ps);
        }
        // The metamodel is forgotten before the connection closes.
        _dbms.remove(pc._connection);
        try
        {
            pc._connection.close();
        }
        catch (SQLException e)
        {
            // A failed close is only logged; the connection is still treated as gone.
            LOG.debug("Could not close a pooled connection", e);
        }
    }

    private static void closeQuietly(PreparedStatement ps)
    {
        try
        {
            ps.close();
        }
        catch (SQLException e)
        {
            LOG.debug("Could not close a pooled prepared statement", e);
        }
    }

    private static boolean isClosed(Connection connection)
    {
        try
        {
            return connection.isClosed();
        }
        catch (SQLException e)
        {
            // A connection that cannot report its state is treated as closed, so its metamodel is
            // dropped.
            return true;
        }
    }

    /**
     * A run-time connection, the prepared statements kept on it by owner, and the runtimes using it.
     */
    private static class PooledConnection
    {
        final Connection _connection;
        /**
         * Keyed by the query definition or statement helper, through its equals and hashCode.
         */
        final Map<Object, PreparedStatement> _statements = new HashMap<Object, PreparedStatement>();
        /**
         * This is an identity set, so two runtimes that are equal still count as separate users.
         */
        final Set<RuntimeContextProvider> _users = Collections.newSetFromMap(new IdentityHashMap<RuntimeContextProvider, Boolean>());

        PooledConnection(Connection connection)
        {
            _connection = connection;
        }
    }
}
