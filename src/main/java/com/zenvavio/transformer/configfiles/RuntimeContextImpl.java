/*
 * Keeps the runtime state for executing config objects: one JDBC connection per data-source name
 * and an insertion-ordered store of user objects. The connection methods are synchronized on the
 * instance; the user-object methods are not. The reported runtime state is always
 * ActionRuntime.NORMAL_STATE.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.dad.ActionRuntime;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class RuntimeContextImpl implements RuntimeContext {
  private HashMap _connectionMap = new HashMap();
  /**
   * LinkedHashMap makes getUserKeys iterate in the order keys were first put.
   */
  private LinkedHashMap _userObjects = new LinkedHashMap();

  public synchronized Connection getConnection(String dataSourceName) {
    return (Connection)_connectionMap.get(dataSourceName);
  }

  public synchronized void setConnection(String dataSourceName, Connection connection) {
    _connectionMap.put(dataSourceName, connection);
  }

  public Object putUserObject(Object key, Object value) {
    return _userObjects.put(key, value);
  }

  public Object getUserObject(Object key) {
    return _userObjects.get(key);
  }

  public Set getUserKeys() {
    // keySet is a live view, so later puts and removals show up in it.
    return _userObjects.keySet();
  }

  public int getRuntimeState()  {
    return ActionRuntime.NORMAL_STATE;
  }
}
