/*
 * Variant of the JNDI DataSources lookup that builds its InitialContext with the WebSphere initial
 * context factory instead of the default environment. getDataSources lists the bindings under its
 * own JNDI name and maps each binding name to its object. It returns a J2EEDataSources view, or
 * InvalidDataSources when no binding resolves or the context cannot be listed. It never calls the
 * parent's listBindings, so overriding that method has no effect here.
 */
package com.zenvavio.transformer.plugin;

import com.zenvavio.database.DataSources;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.TransformerEnv;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class WebsphereDataSourcesFactory extends J2EEAppServerDataSourcesFactory {

	/**
	 * Kept apart from the parent's binding, which the implicit super() call leaves at its default;
	 * only this field is used.
	 */
	private String _jndiName;

	public WebsphereDataSourcesFactory(String jndiName) {
		_jndiName = jndiName;
	}

	public WebsphereDataSourcesFactory() {
		this("java:comp/env/jdbc");
	}


	@Override
	public DataSources getDataSources(Project project) {
		try {
			Map datasources = new HashMap();

			Hashtable env = new Hashtable();
			// java.naming.factory.initial is the standard JNDI key naming the
			// InitialContextFactory class to load.
			env.put("java.naming.factory.initial", "com.ibm.Websphere.naming.WsnInitialContextFactory");
			InitialContext ctx = new InitialContext(env);

			NamingEnumeration list = ctx.listBindings(_jndiName);

			while (list.hasMore()) {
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
			return new InvalidDataSources("Could not find any DataSources registered with the AppServer, " + e.getMessage());
		}
	}

	/**
	 * Same name and behaviour as the parent's nested class, which is private and so not reachable
	 * from here.
	 */
	private class J2EEDataSources implements DataSources {

		private Map _datasources = new HashMap();

		J2EEDataSources(Map datasources) {
			_datasources.putAll(datasources);
		}

		public boolean connectionIsValid(String dataSourceName, java.sql.Connection connection) {
			DataSource ds = (DataSource) _datasources.get(dataSourceName);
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
			String[] result = new String[_datasources.size()];
			int i = 0;
			for (Iterator it = _datasources.keySet().iterator(); it.hasNext();) {
				result[i++] = (String) it.next();
			}
			return result;
		}

		// 0 = no error, 1 = data source not found, 3 = no connection could be established
		public short getErrorCode(String dataSourceName) {
			// Opening and closing a real connection is the reachability test, so each call
			// acquires a connection.
			DataSource ds = (DataSource) _datasources.get(dataSourceName);
			if (ds == null)
				return 1;
			else {
				try {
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
				return "Could not establish a connection to the DataSource '" + dataSourceName + "'";
			}
			// Reached for code 0, so a working source has no message.
			return null;
		}
	}

}
