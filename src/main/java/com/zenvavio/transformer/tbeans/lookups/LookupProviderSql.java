/*
 * Exposes a SQL query definition as a lookup whose behaviour depends on the query's shape.
 * validateConfiguration accepts a multi-row query only with no input parameters and one or two
 * result columns, and a single-row query only with exactly one column. setProperties records the
 * query, the owning project and a QueryType, and createLookup picks the matching inner class from
 * that type. The single-row lookup runs the query once per key, using the key as its inputs; the
 * multi-row lookups rerun the whole query on each call and keep its rows as a key set (one column)
 * or a key-to-value map (two columns). Each run takes connections from the project's data sources
 * pool and releases them in a finally block.
 */
package com.zenvavio.transformer.tbeans.lookups;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.RuntimeContextProvider;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.SqlAutoQuery;
import com.zenvavio.transformer.dad.SqlAutoResultColumn;
import com.zenvavio.transformer.dad.SqlInputParameter;
import com.zenvavio.transformer.dad.SqlManualQuery;
import com.zenvavio.transformer.dad.SqlOrigin;
import com.zenvavio.transformer.dad.SqlQueryDefinition;
import com.zenvavio.transformer.dad.SqlResultColumn;
import com.zenvavio.transformer.dad.SqlSelecter;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.smartreferences.BusinessObjectTypeReference;
import com.zenvavio.transformer.dad.smartreferences.SqlQueryDefinitionReference;
import com.zenvavio.transformer.lookup.IDiscoverKeys;
import com.zenvavio.transformer.lookup.IDiscoverKeysAndValues;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.lookup.ILookupKeysAndValues;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.tbeans.LookupProviderTBean;
import com.zenvavio.transformer.util.LazyList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class LookupProviderSql extends LookupProviderTBean 
{
  /**
   * Shared by every lookup this provider creates; set in setProperties and read by all inner
   * classes.
   */
  private SqlQueryDefinition _sqd;
  private Project _proj;

  private static final String QUERY_DEFINITION = "SqlQueryDefinition";

  private enum QueryType {SINGLE_ROW, MULTI_ROW_ONE_COLUMN, MULTI_ROW_TWO_COLUMN};
  /**
   * Stays null when setProperties gets no reference, or a multi-row query with other than one or
   * two columns; createLookup needs it set, as switching on null throws NullPointerException.
   */
  private QueryType _queryType;

  public int instancePattern() {
    return CONTEXT_SPECIFIC;
  }

  public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
    SqlQueryDefinitionReference ref = (SqlQueryDefinitionReference) configuration.getPropertyValue(QUERY_DEFINITION);
    if (ref != null && ref.isValid()) {
      SqlQueryDefinition qd = (SqlQueryDefinition) ref.getObject();
      boolean problems = false;
      int inputs = qd.getSqlInputParameterCount();
      int outputs;
      SqlOrigin origin = qd.getSqlOrigin();
      // The result-column count comes from the auto query when there is one, otherwise from the
      // manual query.
      SqlAutoQuery auto = origin.getSqlAutoQuery();
      if (auto != null) {
        outputs = auto.getSqlAutoResultColumnCount();
      }
      else {
        SqlManualQuery man = origin.getSqlManualQuery();
        outputs = man.dgetSqlResultColumnCount();
      }
      // Example: a multi-row query with no inputs and two columns passes; the same query with one
      // input parameter is rejected before its columns are counted, since the checks form an
      // if/else chain.
      if (qd.getMultiRowResultSet()) {
        if (inputs != 0) {
          problems = true;
          configuration.setPropertyUnusable(QUERY_DEFINITION, "Multi-row Query must have no Input Parameters");
        }
        else if (outputs < 1 || outputs > 2) {
          problems = true;
          configuration.setPropertyUnusable(QUERY_DEFINITION, "Multi-row Query must have One or Two Output Parameters");
        }
      }
      else {
        if (outputs != 1) {
          problems = true;
          configuration.setPropertyUnusable(QUERY_DEFINITION, "Single-row Query must have Single Output Parameter");
        }
      }
      // References are instantiated only for a query that passed every shape check.
      if (!problems) {
        qd.instantiateAllReferences();
      }
    }
  }

  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    SqlQueryDefinitionReference ref = (SqlQueryDefinitionReference) properties.get(QUERY_DEFINITION);
    if (ref != null) {
      _sqd = (SqlQueryDefinition) ref.getObject();
      // A single-row query gets SINGLE_ROW without counting columns, as validateConfiguration
      // already requires one column for it.
      if (!_sqd.getMultiRowResultSet()) {
        _queryType = QueryType.SINGLE_ROW;
      }
      else {
        SqlOrigin origin = _sqd.getSqlOrigin();
        SqlAutoQuery auto = origin.getSqlAutoQuery();
        int cols;
        if (auto != null) {
          cols = auto.getSqlAutoResultColumnCount();
        }
        else {
          SqlManualQuery man = origin.getSqlManualQuery();
          cols = man.dgetSqlResultColumnCount();
        }
        if (cols == 1) {
          _queryType = QueryType.MULTI_ROW_ONE_COLUMN;
        }
        else if (cols == 2) {
          _queryType = QueryType.MULTI_ROW_TWO_COLUMN;
        }
      }
    }
    // The project is kept for its data sources pool, which every query run borrows connections
    // from.
    _proj = owner.getProject();
  }

  /**
   * Maps a zero-based result column to the Java class of its BOT's value adapter, reading auto or
   * manual column metadata according to the origin.
   */
  protected Class getResultColumnClass(int columnIndex) {
    SqlOrigin origin = _sqd.getSqlOrigin();
    SqlAutoQuery auto = origin.getSqlAutoQuery();
    if (auto != null) {
      SqlAutoResultColumn col = auto.getSqlAutoResultColumn(columnIndex);
      BusinessObjectType bot = col.getColumnSpec().dgetBOT();
      return bot.getBOTValueAdapter().getValueClass();
    }
    else {
      SqlManualQuery man = origin.getSqlManualQuery();
      SqlResultColumn col = man.dgetSqlResultColumn(columnIndex);
      BusinessObjectType bot = col.dgetBOT();
      return bot.getBOTValueAdapter().getValueClass();
    }
  }

  public ILookupKeys<Object> createLookup() {
    switch (_queryType) {
    case SINGLE_ROW:
      // Each lookup is built with caching off, so SingleRowQuery uses rexecuteAsLookup rather than
      // rcachedLookup and its resetCache does nothing.
      return new SingleRowQuery(false);
    case MULTI_ROW_ONE_COLUMN:
      return new MultiRowSingleColumnQuery(false);
    case MULTI_ROW_TWO_COLUMN:
      return new MultiRowTwoColumnQuery(false);
    default:
      return null;
    }
  }

  private class SingleRowQuery implements ILookupKeys<Object>, ILookupKeysAndValues 
  {
    private boolean _caching = false;

    SingleRowQuery(boolean caching) {
      _caching = caching;
    }

    public Class getValueClass() {
      return getResultColumnClass(0);
    }

    public boolean containsKey(Object key) {
      Object o = getValue(key);
      return o != null;
    }

    /**
     * The key class is the value class of the first input parameter's BOT; a query with no input
     * parameters accepts any Object.
     */
    public Class getKeyClass() {
      if (_sqd.getSqlInputParameterCount() > 0) {
        SqlInputParameter inP = _sqd.getSqlInputParameter(0);
        BusinessObjectTypeReference botR = inP.getBotReference();
        BusinessObjectType bot = (BusinessObjectType) botR.getObject();
        return bot.getBOTValueAdapter().getValueClass();
      }
      else {
        return Object.class;
      }
    }

    public PropertyDefinitionSet getKeyAndValuePropertyDefinitionSet() {
      return (PropertyDefinitionSet) _sqd.getInputOutputPropertyDefinitionSet().cloneSelf();
    }

    public void resetCache() {
      if (_caching) {
        _sqd.resetCache();
      }
    }

    public Object getValue(Object key) {
      Object[] inputs;
      // An Object[] key is passed on as the full list of input parameters.
      if (key instanceof Object[]) {
        inputs = (Object[]) key;
      }
      else {
        inputs = new Object[LazyList.size(key)];
        if (inputs.length == 1) {
          inputs[0] = key;
        }
        else {
          inputs = (Object[]) key;
        }
      }
      // Each call makes its own provider object, which is later handed to
      // releaseRunTimeConnections to free this run's connections.
      RuntimeContextProvider rcp = new LookupTableRuntimeContextProvider();
      Object[] results = null;
      try {
        if (_caching) {
          results = _sqd.rcachedLookup(inputs, rcp);
        }
        else {
          results = _sqd.rexecuteAsLookup(inputs, rcp);
        }
      }
      catch (DataException e) {
        throw new RuntimeException(e);
      }
      catch (SQLException e) {
        throw new RuntimeException(e);
      }
      catch (BotConstructionException e) {
        throw new RuntimeException(e);
      }
      finally { //Just connection associated with runtime context used for these runtime updates
        _proj.getDataSourcesPool().releaseRunTimeConnections(rcp, false);
      }
      // No results, an empty array or a single null result all yield null, which containsKey reads
      // as absent; otherwise the first result column is returned.
      return ((results == null || results.length == 0 || (results.length == 1 && results[0] == null))
           ? null : results[0]);
    }
  }

  /**
   * Reuses the single-row plumbing but answers from the rows of a full query run; each subclass
   * stores each row through dealWithResults.
   */
  private abstract class MultiRowQuery extends SingleRowQuery {

    MultiRowQuery(boolean caching) {
      super(caching);
    }

    protected abstract void dealWithResults(ResultSet rs) throws Exception;

    @Override
    public Class getKeyClass() {
      // In the multi-row lookups the first result column holds the keys, so its class is the key
      // class.
      return getResultColumnClass(0);
    }

    private void clearResults() {
      // Empties whichever collection the concrete subclass holds, so rows from an earlier run do
      // not linger.
      if (this instanceof MultiRowSingleColumnQuery) {
        ((MultiRowSingleColumnQuery) this)._set.clear();
      }
      else if (this instanceof MultiRowTwoColumnQuery) {
        ((MultiRowTwoColumnQuery) this)._map.clear();
      }
    }

    /**
     * Every call reruns the query. The subclass collections are cleared before the rows are read,
     * so only rows from the latest run stay in them.
     */
    protected void lookup() {
      RuntimeContextProvider rcp = new LookupTableRuntimeContextProvider();
      try {
        SqlSelecter ss = _sqd.rgetSelector();
        // Checked before asking for a statement; the finally block repeats the null check so
        // releasing does not fail on a project without a pool.
        if (_proj.getDataSourcesPool() == null) {
          throw new UnsupportedOperationException("Project does not have a DataSourcesPool");
        }
        PreparedStatement ps = _proj.getDataSourcesPool().getPreparedStatement(rcp, ss);
        // A null statement skips the run entirely, leaving the previous run's results in place.
        if (ps != null) {
          clearResults();

          ResultSet rs = ss.execute(ps);
          while (rs.next()) {
            dealWithResults(rs);
          }
          rs.close();
        }
      }
      catch (Exception e) {
        // Every failure, including the missing-pool case, reaches callers wrapped in a
        // RuntimeException.
        throw new RuntimeException(e);
      }
      finally {
        if (_proj.getDataSourcesPool() != null) {
          _proj.getDataSourcesPool().releaseRunTimeConnections(rcp, false);
        }
      }
    }
  }

  private class MultiRowSingleColumnQuery extends MultiRowQuery implements IDiscoverKeys<Object>
  {
    /**
     * A LinkedHashSet keeps keys in row order and drops duplicates; rows whose column value is
     * null are skipped.
     */
    Set<Object> _set = new LinkedHashSet<Object>();

    MultiRowSingleColumnQuery(boolean caching) {
      super(caching);
    }

    protected void dealWithResults(ResultSet rs) throws Exception {
      Object o = rs.getObject(1);
      if (o != null) {
        _set.add(o);
      }
    }

    public Set<Object> getKeys() {
      // Reruns the query and returns the live set, which the next call that looks up clears and
      // refills.
      lookup();
      return _set;
    }

    public boolean containsKey(Object key) {
      lookup();
      return _set.contains(key);
    }

    public Object getValue(Object key) {
      // A one-column query yields keys only, so there is no value to return.
      throw new RuntimeException("Unable to getValue");
    }
  }

    private class MultiRowTwoColumnQuery extends MultiRowQuery implements IDiscoverKeysAndValues<Object, Object>
    {
    /**
     * A HashMap, so row order is lost and a key repeated across rows keeps the value from its last
     * row.
     */
    Map<Object,Object> _map = new HashMap<Object,Object>();

    MultiRowTwoColumnQuery(boolean caching) {
      super(caching);
    }

    @Override
    protected void dealWithResults(ResultSet rs) throws Exception {
      Object key = rs.getObject(1);
      Object value = rs.getObject(2);
      _map.put(key, value);
    }

    public Map<Object, Object> getMap() {
      lookup();
      return _map;
    }

    public boolean containsKey(Object key) {
      lookup();
      return _map.containsKey(key);
    }

    /**
     * Each call reruns the whole query before reading the map, e.g. three getValue calls run it
     * three times.
     */
    public Object getValue(Object key) {
      lookup();
      return _map.get(key);
    }

    public Class getValueClass() {
      // The second result column holds the values.
      return getResultColumnClass(1);
    }

  }




  /**
   * Gives queries no runtime context; each instance still serves as the handle under which one
   * run's connections are released.
   */
  class LookupTableRuntimeContextProvider implements RuntimeContextProvider
  {
    @Override
    public RuntimeContext getRuntimeContext() {
      return null;
    }
  }

}
