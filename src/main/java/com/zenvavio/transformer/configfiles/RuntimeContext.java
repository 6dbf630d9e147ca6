package com.zenvavio.transformer.configfiles;

import java.sql.Connection;
import java.util.Set;

/**
 * Runtime services shared by config objects: data source connections, keyed user objects and a
 * state code.
 */
public interface RuntimeContext {
  /**
   * get the runtime connection for the named data source.
   */
  public Connection getConnection(String dataSourceName);

  /**
   * stores a user object under the given key.
   */
  public Object putUserObject(Object key, Object value);

  public Object getUserObject(Object key);

  public Set getUserKeys();

  public int getRuntimeState();
}
