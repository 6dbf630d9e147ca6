/*
 * Models one automatic SQL SELECT query as a configuration object with three parts: an ordered
 * list of result columns, an optional WHERE condition and an ordered list of ORDER BY columns.
 * Each mutator links the child to this object, sets its child state and fires an insert, delete,
 * change or resequence notification. When the design-time build runs, makeSql walks the whole root
 * definition to collect referenced tables. It then assembles the SQL text and records condition
 * placeholders in the order they are emitted. rsetParameterValues later binds those placeholders
 * by position. The d_ fields hold meaningful values only between buildDesignTime2PostChildren and
 * unbuildDesignTime.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.database.dbmetamodel.DbmColumn;
import com.zenvavio.database.dbmetamodel.DbmTable;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigObjectRecursion;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.UserSelectableConfigObject;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.util.OrderedMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlAutoQuery extends ConfigObject implements UserSelectableConfigObject, HasCondition<SqlCondition>
{
  private List<SqlAutoResultColumn> _sqlAutoResultColumn;

  private SqlCondition _whereCondition;

  private List<SqlOrderByColumn> _sqlOrderByColumn;

  public SqlAutoResultColumn getSqlAutoResultColumn(int index)
  {
    return _sqlAutoResultColumn.get(index);
  }

  public int getSqlAutoResultColumnCount()
  {
    return _sqlAutoResultColumn.size();
  }

  public int indexOfSqlAutoResultColumn(SqlAutoResultColumn aValue)
  {
    return _sqlAutoResultColumn.indexOf(aValue);
  }

  public void addSqlAutoResultColumn(SqlAutoResultColumn aValue, ConfigUpdater originator)
  {
    if (aValue == null)
    {
      throw new IllegalArgumentException("Cannot add a null value to a list");
    }
    _sqlAutoResultColumn.add(aValue);
    // The child is linked to this object under the field name before the notification fires, so
    // listeners already see it attached.
    aValue.setContainingObject(this, "SqlAutoResultColumn");
    setChildState(aValue);
    // The reported index is the appended position; with two columns already present, the new one
    // is reported at index 2.
    fireInsertedNotification("SqlAutoResultColumn", getSqlAutoResultColumnCount() - 1, aValue, originator);
  }

  public void addSqlAutoResultColumn(int index, SqlAutoResultColumn aValue, ConfigUpdater originator)
  {
    if (aValue == null)
    {
      throw new IllegalArgumentException("Cannot add a null value to a list");
    }
    _sqlAutoResultColumn.add(index, aValue);
    aValue.setContainingObject(this, "SqlAutoResultColumn");
    setChildState(aValue);
    fireInsertedNotification("SqlAutoResultColumn", index, aValue, originator);
  }

  public void removeSqlAutoResultColumn(int index, ConfigUpdater originator)
  {
    // An out-of-range index fails in the list get before anything changes; the removed child is
    // finished before it leaves the list, and the deletion notification reports its old index.
    SqlAutoResultColumn existing = getSqlAutoResultColumn(index);
    if (existing != null)
      existing.finished();
    _sqlAutoResultColumn.remove(index);
    if (existing != null)
      fireDeletedNotification("SqlAutoResultColumn", index, existing, originator);
  }

  public void removeSqlAutoResultColumn(SqlAutoResultColumn target, ConfigUpdater originator)
  {
    // indexOf matches by equals and takes the first match; a value not in the list is rejected
    // rather than ignored.
    int index = _sqlAutoResultColumn.indexOf(target);
    if (index == -1)
    {
      throw new IllegalArgumentException("target object not present");
    }
    removeSqlAutoResultColumn(index, originator);
  }

  public void setSqlAutoResultColumn(int index, SqlAutoResultColumn aValue, ConfigUpdater originator)
  {
    if (aValue == null)
    {
      throw new IllegalArgumentException("Cannot set a null value in a list");
    }
    SqlAutoResultColumn existing = getSqlAutoResultColumn(index);
    // The replaced child is finished before the new one takes its slot, and the change
    // notification carries both old and new values.
    if (existing != null)
      existing.finished();
    _sqlAutoResultColumn.set(index, aValue);
    aValue.setContainingObject(this, "SqlAutoResultColumn");
    setChildState(aValue);
    fireChangedNotification("SqlAutoResultColumn", index, existing, aValue, originator);
  }

  public void replaceSqlAutoResultColumn(SqlAutoResultColumn oldValue, SqlAutoResultColumn newValue, ConfigUpdater originator)
  {
    if (newValue == null)
    {
      throw new IllegalArgumentException("Cannot replace a value in a list with null");
    }
    int index = _sqlAutoResultColumn.indexOf(oldValue);
    if (index == -1)
    {
      throw new IllegalArgumentException("target object not present");
    }
    setSqlAutoResultColumn(index, newValue, originator);
  }

  public void resequenceSqlAutoResultColumn(int oldIndex, int newIndex, ConfigUpdater originator)
  {
    // newIndex counts positions after the removal: for [A,B,C], moving 0 to 2 removes A to give
    // [B,C] and then inserts at 2 to give [B,C,A].
    SqlAutoResultColumn oldValue = _sqlAutoResultColumn.remove(oldIndex);
    _sqlAutoResultColumn.add(newIndex, oldValue);
    // The same object is passed as both old and new value because only its position changed.
    fireResequencedNotification("SqlAutoResultColumn", oldIndex, oldValue, newIndex, oldValue, originator);
  }

  public SqlCondition getWhereCondition()
  {
    return _whereCondition;
  }

  /**
   * Passing null clears the condition; the old condition is still finished, and -1 marks a
   * single-valued field rather than a list slot.
   */
  public void setWhereCondition(SqlCondition aValue, ConfigUpdater originator)
  {
    SqlCondition existing = getWhereCondition();
    if (existing != null)
      existing.finished();
    _whereCondition = aValue;
    if (aValue != null)
    {
      aValue.setContainingObject(this, "WhereCondition");
      setChildState(aValue);
    }
    fireChangedNotification("WhereCondition", -1, existing, aValue, originator);
  }

  public SqlOrderByColumn getSqlOrderByColumn(int index)
  {
    return _sqlOrderByColumn.get(index);
  }

  public int getSqlOrderByColumnCount()
  {
    return _sqlOrderByColumn.size();
  }

  public int indexOfSqlOrderByColumn(SqlOrderByColumn aValue)
  {
    return _sqlOrderByColumn.indexOf(aValue);
  }

  public void addSqlOrderByColumn(SqlOrderByColumn aValue, ConfigUpdater originator)
  {
    if (aValue == null)
    {
      throw new IllegalArgumentException("Cannot add a null value to a list");
    }
    _sqlOrderByColumn.add(aValue);
    aValue.setContainingObject(this, "SqlOrderByColumn");
    setChildState(aValue);
    fireInsertedNotification("SqlOrderByColumn", getSqlOrderByColumnCount() - 1, aValue, originator);
  }

  public void addSqlOrderByColumn(int index, SqlOrderByColumn aValue, ConfigUpdater originator)
  {
    if (aValue == null)
    {
      throw new IllegalArgumentException("Cannot add a null value to a list");
    }
    _sqlOrderByColumn.add(index, aValue);
    aValue.setContainingObject(this, "SqlOrderByColumn");
    setChildState(aValue);
    fireInsertedNotification("SqlOrderByColumn", index, aValue, originator);
  }

  public void removeSqlOrderByColumn(int index, ConfigUpdater originator)
  {
    SqlOrderByColumn existing = getSqlOrderByColumn(index);
    if (existing != null)
      existing.finished();
    _sqlOrderByColumn.remove(index);
    if (existing != null)
      fireDeletedNotification("SqlOrderByColumn", index, existing, originator);
  }

  public void removeSqlOrderByColumn(SqlOrderByColumn target, ConfigUpdater originator)
  {
    int index = _sqlOrderByColumn.indexOf(target);
    if (index == -1)
    {
      throw new IllegalArgumentException("target object not present");
    }
    removeSqlOrderByColumn(index, originator);
  }

  public void setSqlOrderByColumn(int index, SqlOrderByColumn aValue, ConfigUpdater originator)
  {
    if (aValue == null)
    {
      throw new IllegalArgumentException("Cannot set a null value in a list");
    }
    SqlOrderByColumn existing = getSqlOrderByColumn(index);
    if (existing != null)
      existing.finished();
    _sqlOrderByColumn.set(index, aValue);
    aValue.setContainingObject(this, "SqlOrderByColumn");
    setChildState(aValue);
    fireChangedNotification("SqlOrderByColumn", index, existing, aValue, originator);
  }

  public void replaceSqlOrderByColumn(SqlOrderByColumn oldValue, SqlOrderByColumn newValue, ConfigUpdater originator)
  {
    if (newValue == null)
    {
      throw new IllegalArgumentException("Cannot replace a value in a list with null");
    }
    int index = _sqlOrderByColumn.indexOf(oldValue);
    if (index == -1)
    {
      throw new IllegalArgumentException("target object not present");
    }
    setSqlOrderByColumn(index, newValue, originator);
  }

  public void resequenceSqlOrderByColumn(int oldIndex, int newIndex, ConfigUpdater originator)
  {
    SqlOrderByColumn oldValue = _sqlOrderByColumn.remove(oldIndex);
    _sqlOrderByColumn.add(newIndex, oldValue);
    fireResequencedNotification("SqlOrderByColumn", oldIndex, oldValue, newIndex, oldValue, originator);
  }

  @Override
  public void init()
  {
    // Both lists start empty and never null, which getFieldValuesOfTypeNested and makeSql rely on
    // when they call size().
    _sqlAutoResultColumn = new ArrayList<SqlAutoResultColumn>();
    _whereCondition = null;
    _sqlOrderByColumn = new ArrayList<SqlOrderByColumn>();
  }

  @Override
  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
  {
    // Mandatory fields are checked against this class's own descriptors, after the superclass has
    // finished its own construction.
    super.endConstructionImpl(decoder, parent);

    // ensure all mandatory fields are present
    ConfigObject.endConstruction(SqlAutoQueryDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
        SqlAutoQueryDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
  } // endConstructionImpl

  // ----------------------------------------------
  // static fields initialized on the Holder class
  // ----------------------------------------------
  private static class SqlAutoQueryDescriptorsHolder
  {
    /**
     * The descriptors are built once, when the holder class is first initialized, which happens on
     * the first access to DESCRIPTORS_CONTAINER.
     */
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(SqlAutoQuery.class, null,
        makeSqlAutoQueryDescriptors(), null);
  }

  private static Collection<XMLFieldDescriptor> makeSqlAutoQueryDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    l.add(new XMLFieldDescriptor("SqlAutoResultColumn", "tmd:SqlAutoResultColumn", XMLFieldDescriptor.ELEMENT_REP,
        0, -1));
    l.add(new XMLFieldDescriptor("WhereCondition", "tmd:SqlCondition", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
    l
        .add(new XMLFieldDescriptor("SqlOrderByColumn", "tmd:SqlOrderByColumn", XMLFieldDescriptor.ELEMENT_REP, 0,
            -1));
    return l;
  }

  protected static OrderedXMLFieldDescriptors getSqlAutoQueryDescriptors()
  {
    return SqlAutoQueryDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  @Override
  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getSqlAutoQueryDescriptors();
  }

  @Override
  protected ConfigObject[] getFieldValuesOfTypeNested()
  {
    // The superclass's nested objects come first, followed by result columns, the condition and
    // ORDER BY columns; empty lists and a null condition add nothing.
    Object list = super.getFieldValuesOfTypeNested();
    if (_sqlAutoResultColumn.size() > 0)
      list = LazyList.add(list, _sqlAutoResultColumn);
    if (_whereCondition != null)
      list = LazyList.add(list, _whereCondition);
    if (_sqlOrderByColumn.size() > 0)
      list = LazyList.add(list, _sqlOrderByColumn);
    int size = LazyList.size(list);
    // When nothing was collected, the shared empty array is returned; an accumulated
    // ConfigObject[] is returned as is, and anything else is copied element by element.
    if (size == 0)
      return EMPTY_NESTEDOBJ_ARRAY;
    if (list instanceof ConfigObject[])
      return (ConfigObject[]) list;
    ConfigObject[] a = new ConfigObject[size];
    for (int i = 0; i < size; i++)
      a[i] = (ConfigObject) LazyList.get(list, i);
    return a;
  }

  ResultSetRowDadNode _dadNode;

  // specific code for SqlAutoQuery
  public SqlAutoQuery()
  {
    super();
    // Each query owns one DAD node, created with a reference back to this query and built at run
    // time.
    _dadNode = new ResultSetRowDadNode(this);
  }

  @Override
  public SqlCondition getCondition()
  {
    // The generic HasCondition accessors map directly onto the WHERE condition, so callers of
    // either pair see the same value and notifications.
    return getWhereCondition();
  }

  @Override
  public void setCondition(SqlCondition aValue, ConfigUpdater originator)
  {
    setWhereCondition(aValue, originator);
  }

  // build time
  boolean d_singleTable;

  // build time
  String[] d_tables;

  // build time
  String d_sql;

  // build time
  List<SqlNodeSpec> d_placeHolders;

  DadNode getDadNode()
  {
    return _dadNode;
  }

  @Override
  protected void unbuildDesignTime()
  {
    // Clears every design-time value so that stale SQL or table names cannot outlive the build.
    d_placeHolders = null;
    d_singleTable = false;
    d_tables = null;
    d_sql = null;
  }

  @Override
  protected void buildDesignTime2PostChildren()
  {
    // A fresh placeholder list is required because the WHERE condition appends to it; reusing the
    // old one would duplicate entries and misnumber the JDBC parameters.
    d_placeHolders = new ArrayList<SqlNodeSpec>();
    makeSql();
  }

  @Override
  public void buildRunTime() throws ConfigFileStructureException, ConfigFileContentException
  {
    super.buildRunTime();
    // The superclass run-time build runs before the DAD node is built.
    _dadNode.buildRunTime();
  }

  // all methods from here on can only be invoked between build DesignTime and
  // unbuildDesignTime

  final String dgetSql()
  {
    // Returns null before the design-time build and after unbuildDesignTime.
    return d_sql;
  }

  public final String[] dgetTablenames()
  {
    return d_tables;
  }

  public boolean hasOneTable()
  {
    return d_singleTable;
  }

  void makeSql()
  {
    // The root object must be a SqlQueryDefinition; otherwise the cast throws.
    SqlQueryDefinition root = (SqlQueryDefinition) getRootObject();
    StringBuilder sb = new StringBuilder("SELECT");
    TableMapBuilder tmb = new TableMapBuilder();
    // The recursion starts at the root, not at this query, so every column spec anywhere in the
    // definition contributes its table to the FROM list.
    tmb.recurse(root);
    // Zero tables also counts as single-table; the flag is passed to every generateSql call and
    // read by SqlAutoResultColumn when it picks a label.
    d_singleTable = (tmb._tablesMap.size() <= 1);
    d_tables = new String[tmb._tablesMap.size()];
    for (int i = 0, rcolCount = getSqlAutoResultColumnCount(); i < rcolCount; i++)
    {
      // Select-list entries are joined by a bare comma; any spacing around each column comes from
      // the column spec's generateSql.
      if (i > 0)
        sb.append(",");
      SqlAutoResultColumn col = getSqlAutoResultColumn(i);
      col.getColumnSpec().generateSql(d_singleTable, sb);
    }
    sb.append(" FROM ");
    DbmTable dbmTable;
    // Example: result columns c1 and c2 on tables T1 and T2, no condition and one order-by o1 give
    // "SELECT" then c1 "," c2 " FROM T1, T2 ORDER BY " then o1.
    for (int i = 0; i < tmb._tablesMap.size(); i++)
    {
      if (i > 0)
        sb.append(", ");
      // Tables are read by position, so the FROM order follows the order in which TableMapBuilder
      // first met them, and d_tables keeps that same order.
      dbmTable = (DbmTable) tmb._tablesMap.get(i);
      d_tables[i] = dbmTable.getCanonicalName();
      sb.append(d_tables[i]);
    }
    if (_whereCondition != null)
    {
      sb.append(" WHERE");
      // The condition writes its SQL after " WHERE" and adds one SqlNodeSpec per placeholder, in
      // the same order as the placeholders appear in the text.
      _whereCondition.generateSql(d_singleTable, sb, d_placeHolders);
    }
    if (_sqlOrderByColumn != null && getSqlOrderByColumnCount() >= 1)
    {
      sb.append(" ORDER BY ");
      for (int i = 0; i < getSqlOrderByColumnCount(); i++)
      {
        if (i > 0)
          sb.append(", ");
        SqlOrderByColumn sobc = getSqlOrderByColumn(i);
        sobc.generateSql(d_singleTable, sb);
      }
    }
    d_sql = sb.toString();
  }

  final void makeOutputPropertyDefinitions(PropertyDefinitionSet pdSet)
  {
    // Adds one property definition per result column, in list order.
    for (int i = 0; i < getSqlAutoResultColumnCount(); i++)
    {
      SqlAutoResultColumn sarc = getSqlAutoResultColumn(i);
      PropertyDefinition pd = sarc.makePropertyDefinition();
      pdSet.addPropertyDefinition(pd, null);
    }
  }

  final void rsetParameterValues(PreparedStatement ps, Object[] actualParameters) throws DataException, SQLException
  {
    // JDBC parameters are 1-based, so placeholder i binds to parameter i + 1; the list must match
    // the placeholders in d_sql one for one.
    for (int i = 0, count = d_placeHolders.size(); i < count; i++)
    {
      SqlNodeSpec nodeSpec = d_placeHolders.get(i);
      Object jdbcValue = nodeSpec.rgetJdbcObject(actualParameters);
      // A null value is rejected with a DataException instead of being bound as SQL NULL.
      if (jdbcValue == null)
        throw new DataException("Cannot set input parameter value to null.");
      ps.setObject(i + 1, jdbcValue);
    }
  }

  /**
   * Collects the tables referenced by column specs during the recursion, keyed by canonical name
   * so that a table used by several columns is listed once.
   */
  class TableMapBuilder extends ConfigObjectRecursion
  {
    OrderedMap _tablesMap = new OrderedMap();

    @Override
    public boolean preCallback(ConfigObject origin, ConfigObject branch)
    {
      if (branch instanceof SqlColumnSpec)
      {
        SqlColumnSpec scs = (SqlColumnSpec) branch;
        DbmColumn dbmCol = scs.dgetDbmColumn();
        // Column specs whose database column is not resolved contribute no table.
        if (dbmCol != null)
        {
          DbmTable dbmTable = dbmCol.getTable();
          String tName = dbmTable.getCanonicalName();
          _tablesMap.put(tName, dbmTable);
        }
      }
      return true;
    }
  }

} // SqlAutoQuery
