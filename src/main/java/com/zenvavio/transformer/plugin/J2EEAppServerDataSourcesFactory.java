/*
 * Collects the JDBC DataSources an application server binds under one JNDI context and wraps them
 * for the Transformer. getDataSources lists every binding under the configured name
 * (java:comp/env/jdbc by default) and maps each binding name to its bound object. It returns a
 * J2EEDataSources view over that map, or an InvalidDataSources carrying the reason when nothing
 * was found. The Project argument is never read.
 */
package com.zenvavio.transformer.plugin;

import com.zenvavio.database.DataSources;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.TransformerEnv;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class J2EEAppServerDataSourcesFactory implements DataSourcesFactory {

    private String _initialBinding;
    private static final String DEFAULT_BINDING = "java:comp/env/jdbc";

    public J2EEAppServerDataSourcesFactory() {
        this(DEFAULT_BINDING);
    }

    public J2EEAppServerDataSourcesFactory(String initialBinding) {
        _initialBinding = initialBinding;
    }

    /**
     * getDataSources reads bindings only through this method, so a subclass can override it to
     * list another context; a new InitialContext is built on each call.
     */
    protected NamingEnumeration listBindings() throws NamingException {
        InitialContext ctx = new InitialContext();
        return ctx.listBindings(_initialBinding);
    }

    public DataSources getDataSources(Project project) {
        try {
            Map datasources = new HashMap();
            NamingEnumeration list = listBindings();
            while (list.hasMore()) {
                // A binding that fails to resolve is reported and skipped, so one bad entry does
                // not discard the others.
                try {
                    Binding ds = (Binding) list.next();
                    Object dsObject = ds.getObject();
                    datasources.put(ds.getName(), dsObject);
                } catch (NamingException e) {
                    TransformerEnv.printError(e.getMessage());
                }
            }
            if (datasources.size() > 0)
                return new J2EEDataSources(datasources);
            else
                return new InvalidDataSources("There are no valid DataSources registered with the AppServer.");
        } catch (NamingException e) {
            // Reached when the context cannot be listed or hasMore fails part way through; entries
            // already gathered are then dropped.
            return new InvalidDataSources("Could not find any DataSources registered with the AppServer, "+e.getMessage());
        }
    }

    private class J2EEDataSources implements DataSources {

        private Map _datasources = new HashMap();

        J2EEDataSources(Map datasources) {
            _datasources.putAll(datasources);
        }

        public boolean connectionIsValid(String dataSourceName, java.sql.Connection connection) {
            DataSource ds = (DataSource) _datasources.get(dataSourceName);
            // Valid only if the name is known and the connection is non-null and not closed; an
            // SQLException from isClosed counts as invalid.
            if (ds == null || connection == null)
                return false;
            else {
                try {
                    return !connection.isClosed();
                } catch (SQLException e) {
                    return false;
                }
            }
        }

        public DataSource getDataSource(String dataSourceName) {
            return (DataSource) _datasources.get(dataSourceName);
        }

        public String[] getDataSourceNames() {
            // Names come out in HashMap iteration order, so callers should not rely on any
            // ordering.
            String[] result = new String[_datasources.size()];
            int i = 0;
            for (Iterator it = _datasources.keySet().iterator(); it.hasNext();) {
                result[i++] = (String) it.next();
            }
            return result;
        }

        // 0 = no error, 1 = data source not found, 3 = no connection could be established
        public short getErrorCode(String dataSourceName) {
            DataSource ds = (DataSource) _datasources.get(dataSourceName);
            if (ds == null)
                return 1;
            else {
                try {
                    // Probes the source by opening and immediately closing a connection; a failure
                    // in either step yields code 3.
                    Connection con = ds.getConnection();
                    con.close();
                    return 0;
                } catch (SQLException e) {
                    return 3;
                }
            }
        }

        public String getErrorMessage(String dataSourceName) {
            switch (getErrorCode(dataSourceName)) {
                case 1:
                    return "DataSource '" + dataSourceName + "' could not be found.";
                case 3:
                    return "Could not establish a connection to the DataSource '" + dataSourceName+"'";
            }
            // Code 0 has no case, so a reachable DataSource gives null, and each call opens a
            // fresh test connection through getErrorCode.
            return null;
        }
    }

}
