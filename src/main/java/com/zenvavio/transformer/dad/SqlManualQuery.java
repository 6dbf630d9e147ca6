/*
 * Holds the SQL text of a manually written query and a list of result-column decorators, read from
 * and written to XML through the field descriptors, and fires a change notification for every
 * edit. At design time, buildDesignTime2PostChildren indexes the decorators by name.
 * buildResultColumns then walks the result columns of the root SqlQueryDefinition and attaches the
 * matching decorator to each, so the map must be built before that call. At run time,
 * rsetParameterValues binds the root definition's input parameters to a PreparedStatement. The
 * inner ResultSetRowDadNode exposes those result columns as the children of a repeating virtual
 * element.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.util.StringUtils;
import com.zenvavio.validation.ValidatedValue;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlManualQuery
    extends ConfigObject
{
/**
 * Constructor
 */
    public SqlManualQuery()
    {
        super();
    }

    // Begin Member Variables, Properties, and Methods


// Field "SqlText" ...

    public Literal getSqlText()
    {
        return _sqlText;
    }

    /**
     * The old value is read before assignment so the notification carries both old and new values;
     * index -1 is passed because SqlText is a single-valued field.
     */
    public void setSqlText(Literal aValue, ConfigUpdater originator)
    {
        Literal existing = getSqlText();
        _sqlText = aValue;
        fireChangedNotification("SqlText", -1, existing, aValue, originator);
    }

    private Literal _sqlText;


// Field "SqlResultColumnDecorator" ...

    public SqlResultColumnDecorator getSqlResultColumnDecorator(int index)
    {
        return _sqlResultColumnDecorator.get(index);
    }

    public int getSqlResultColumnDecoratorCount()
    {
        return _sqlResultColumnDecorator.size();
    }

    public int indexOfSqlResultColumnDecorator(SqlResultColumnDecorator aValue)
    {
        return _sqlResultColumnDecorator.indexOf(aValue);
    }

    /**
     * Appends, makes this object the child's container under the field name, and reports the
     * insertion at count - 1 after the add, e.g. a list of 2 reports index 2.
     */
    public void addSqlResultColumnDecorator(SqlResultColumnDecorator aValue, ConfigUpdater originator)
    {
        if (aValue == null)
        {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        _sqlResultColumnDecorator.add(aValue);
        aValue.setContainingObject(this, "SqlResultColumnDecorator");
        setChildState(aValue);
        fireInsertedNotification("SqlResultColumnDecorator", getSqlResultColumnDecoratorCount() - 1, aValue, originator);
    }

    /**
     * List.add throws IndexOutOfBoundsException for an index above the current size, before the
     * child is adopted or any notification is fired.
     */
    public void addSqlResultColumnDecorator(int index, SqlResultColumnDecorator aValue, ConfigUpdater originator)
    {
        if (aValue == null)
        {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        _sqlResultColumnDecorator.add(index, aValue);
        aValue.setContainingObject(this, "SqlResultColumnDecorator");
        setChildState(aValue);
        fireInsertedNotification("SqlResultColumnDecorator", index, aValue, originator);
    }

    /**
     * get(index) throws for an out-of-range index before anything changes; the removed child is
     * told it is finished before it leaves the list.
     */
    public void removeSqlResultColumnDecorator(int index, ConfigUpdater originator)
    {
        SqlResultColumnDecorator existing = getSqlResultColumnDecorator(index);
        if (existing != null)
        {
            existing.finished();
        }
        _sqlResultColumnDecorator.remove(index);
        if (existing != null)
        {
            fireDeletedNotification("SqlResultColumnDecorator", index, existing, originator);
        }
    }

    /**
     * indexOf uses equals and finds only the first match; an absent target is rejected rather than
     * ignored.
     */
    public void removeSqlResultColumnDecorator(SqlResultColumnDecorator target, ConfigUpdater originator)
    {
        int index = _sqlResultColumnDecorator.indexOf(target);
        if (index == -1)
        {
            throw new IllegalArgumentException("target object not present");
        }
        removeSqlResultColumnDecorator(index, originator);
    }

    /**
     * The displaced child is finished and the new one adopted in its slot, and one change
     * notification carries both.
     */
    public void setSqlResultColumnDecorator(int index, SqlResultColumnDecorator aValue, ConfigUpdater originator)
    {
        if (aValue == null)
        {
            throw new IllegalArgumentException("Cannot set a null value in a list");
        }
        SqlResultColumnDecorator existing = getSqlResultColumnDecorator(index);
        if (existing != null)
        {
            existing.finished();
        }
        _sqlResultColumnDecorator.set(index, aValue);
        aValue.setContainingObject(this, "SqlResultColumnDecorator");
        setChildState(aValue);
        fireChangedNotification("SqlResultColumnDecorator", index, existing, aValue, originator);
    }

    /**
     * Replacement goes through setSqlResultColumnDecorator, so it gets the same finish, adopt and
     * notify steps.
     */
    public void replaceSqlResultColumnDecorator(SqlResultColumnDecorator oldValue, SqlResultColumnDecorator newValue, ConfigUpdater originator)
    {
        if (newValue == null)
        {
            throw new IllegalArgumentException("Cannot replace a value in a list with null");
        }
        int index = _sqlResultColumnDecorator.indexOf(oldValue);
        if (index == -1)
        {
            throw new IllegalArgumentException("target object not present");
        }
        setSqlResultColumnDecorator(index, newValue, originator);
    }

    /**
     * newIndex counts positions after the removal, e.g. moving index 0 to 2 in [A,B,C] gives
     * [B,C,A]; the same object is reported as old and new value.
     */
    public void resequenceSqlResultColumnDecorator(int oldIndex, int newIndex, ConfigUpdater originator)
    {
        SqlResultColumnDecorator oldValue = _sqlResultColumnDecorator.remove(oldIndex);
        _sqlResultColumnDecorator.add(newIndex, oldValue);
        fireResequencedNotification("SqlResultColumnDecorator", oldIndex, oldValue, newIndex, oldValue, originator);
    }

    private List<SqlResultColumnDecorator> _sqlResultColumnDecorator;

    /**
     * The decorator list starts empty rather than null, so the list methods and
     * getFieldValuesOfTypeNested need no null check.
     */
    public void init()
    {
        _sqlText = null;
        _sqlResultColumnDecorator = new ArrayList<>();
    }

    /**
     * The superclass finishes its own fields first, then the fields this class declares locally
     * are finished against this class's local descriptors and their offset.
     */
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
        throws ConfigFileStructureException
    {
        super.endConstructionImpl(decoder, parent);
        endConstruction(SqlManualQueryDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), SqlManualQueryDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    /**
     * Java builds the descriptor container when this holder class is first touched, not when
     * SqlManualQuery is loaded.
     */
    private static class SqlManualQueryDescriptorsHolder
    {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
            SqlManualQuery.class,
            null,
            makeSqlManualQueryDescriptors(), null
        );
    }
    
    /**
     * SqlText is declared with bounds 1 and 1, and the decorators with 0 and -1.
     */
    private static Collection<XMLFieldDescriptor> makeSqlManualQueryDescriptors()
    {
        List<XMLFieldDescriptor> l = new ArrayList<>();
        l.add(new XMLFieldDescriptor("SqlText", "tmd:Literal", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("SqlResultColumnDecorator", "tmd:SqlResultColumnDecorator", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
        return l;
    }

 
    protected static OrderedXMLFieldDescriptors getSqlManualQueryDescriptors()
    {
        return SqlManualQueryDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }


    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getSqlManualQueryDescriptors();
    }

    /**
     * Adds the decorators to whatever the superclass collected. If nothing was collected, the
     * shared empty array is returned. A result that is already a ConfigObject[] is returned as is;
     * otherwise the lazy list is copied element by element.
     */
    protected ConfigObject[] getFieldValuesOfTypeNested()
    {
        Object list = super.getFieldValuesOfTypeNested();
        if (_sqlResultColumnDecorator.size() > 0)
        {
            list = LazyList.add(list, _sqlResultColumnDecorator);
        }
        int size = LazyList.size(list);
        if (size == 0)
        {
            return EMPTY_NESTEDOBJ_ARRAY;
        }
        else if ((list instanceof ConfigObject[]))
        {
            return (ConfigObject[])list;
        }
        else
        {
            ConfigObject[] a = new ConfigObject[size];
            for (int i = 0; i < size; i++)
            {
                a[i] = (ConfigObject)LazyList.get(list, i);
            }
            return a;
        }
    }
    /**
     * Adds SqlText only when it is set, then turns the lazy list into an array in the same three
     * ways as the nested version.
     */
    protected ValidatedValue[] getFieldValuesOfTypeSimple()
    {
        Object list = super.getFieldValuesOfTypeSimple();
        if (_sqlText != null)
        {
            list = LazyList.add(list, _sqlText);
        }
        int size = LazyList.size(list);
        if (size == 0)
        {
            return EMPTY_SIMPLE_ARRAY;
        }
        else if ((list instanceof ValidatedValue[]))
        {
            return (ValidatedValue[])list;
        }
        else
        {
            ValidatedValue[] a = new ValidatedValue[size];
            for (int i = 0; i < size; i++)
            {
                a[i] = (ValidatedValue)LazyList.get(list, i);
            }
            return a;
        }
    }
    // End Member Variables, Properties, and Methods

    private ResultSetRowDadNode _dadNode = new ResultSetRowDadNode();

    /**
     * Null until buildResultColumns has run; the field itself is returned, so callers see later
     * rebuilds only by calling again.
     */
    public List dgetSqlResultColumns()
    {
        return d_resultColumns;
    }
    
    public SqlResultColumn dgetSqlResultColumn(int index)
    {
        return d_resultColumns.get(index);
    }
    
    /**
     * Only this accessor tolerates an unbuilt list and returns 0; dgetSqlResultColumn and
     * indexOfSqlResultColumn would throw NullPointerException in that case.
     */
    public int dgetSqlResultColumnCount()
    {
        if (d_resultColumns != null)
        {
            return d_resultColumns.size();
        }
        else
        {
            return 0;
        }
    }
    
    public int indexOfSqlResultColumn(SqlResultColumn col)
    {
	return d_resultColumns.indexOf(col);
    }
    
    /**
     * _sqlText must be set. For example, "  {? = call f(?)}" becomes "? = call f(?)}" and gives
     * true, while "{call p(?)}" gives false.
     */
    public boolean isFunction()
    {
        // A function call escape starts with '?' once any '{' is removed, e.g. "{? = call ...}"
        String s = StringUtils.trimLeft(StringUtils.remove(_sqlText.toString(), '{'));
        return s.startsWith("?");
    }

    /**
     * The same node instance is returned on every call for the life of this object.
     */
    DadNode getDadNode()
    {
        return _dadNode;
    }

    /**
     * After this, buildResultColumns cannot run until buildDesignTime2PostChildren has rebuilt the
     * map.
     */
    protected void unbuildDesignTime()
    {
        d_columnMap = null;
    }

    /**
     * The map is keyed by the decorator name's string form; if two decorators share a name, the
     * later one in list order wins.
     */
    protected void buildDesignTime2PostChildren()
    {
        d_columnMap = new HashMap<>();
        
        for (Object o : _sqlResultColumnDecorator)
        {
            SqlResultColumnDecorator decorator = (SqlResultColumnDecorator)o;
            d_columnMap.put(decorator.getName().toString(), decorator);
        }
    }

    /**
     * JDBC parameter positions are 1-based, so parameter i goes to position i+1. A null value
     * stops the loop with a DataException, and parameters already set before it stay on the
     * statement.
     */
    final void rsetParameterValues(PreparedStatement ps, Object[] actualParameters)
        throws DataException, SQLException
    {
        SqlQueryDefinition def = getSqlQueryDefinition();
        for (int i=0; i<def.getSqlInputParameterCount(); i++)
        {
            SqlInputParameter parameter = def.getSqlInputParameter(i);

            Object jdbcValue = parameter.rgetJdbcObject(actualParameters);
     
            if (jdbcValue != null)
            {
                ps.setObject(i+1, jdbcValue);
            }
            else
            {
                throw new DataException("Cannot set input parameter value to null.");
            }
        }
    }

    /**
     * One property definition is added per built result column, in column order; nothing is added
     * if the columns have not been built.
     */
    final void makeOutputPropertyDefinitions(PropertyDefinitionSet pdSet)
    {
        for (int i=0; i<dgetSqlResultColumnCount(); i++)
        {
            PropertyDefinition pd = dgetSqlResultColumn(i).makePropertyDefinition();
            pdSet.addPropertyDefinition(pd, null);
        }
    }

    /**
     * Every decorator is first marked unused, so only decorators matched in this pass end up
     * marked used. Columns are taken in the root definition's order, and a column with no
     * same-named decorator is added unchanged. The decorator map must already exist.
     */
    void buildResultColumns()
    {
        resetDecorators();
        
        d_resultColumns = new ArrayList();
        
        List<SqlResultColumn> resultCols = getSqlQueryDefinition().dgetSqlResultColumns();
        if (resultCols != null)
        {
            for (SqlResultColumn col : resultCols)
            {
                SqlResultColumnDecorator decorator = getResultColumnLabel(col.getName());
                if (decorator != null)
                {
                    decorator.isUsed(true);
                    col.setDecorator(decorator);
                }

                d_resultColumns.add(col);
            }
        }
    }

    /**
     * The cast throws ClassCastException if the root object is not a SqlQueryDefinition.
     */
    private SqlQueryDefinition getSqlQueryDefinition()
    {
        return (SqlQueryDefinition)getRootObject();
    }
    
    /**
     * The column name is matched by its string form, the same key buildDesignTime2PostChildren
     * uses.
     */
    private SqlResultColumnDecorator getResultColumnLabel(Name colName)
    {
        return d_columnMap.get(colName.toString());
    }

    private void resetDecorators()
    {
        for(SqlResultColumnDecorator dec : d_columnMap.values())
        {
            dec.isUsed(false);
        }
    }
    
    private Map<String, SqlResultColumnDecorator> d_columnMap;
    private List<SqlResultColumn> d_resultColumns;

    /**
     * A virtual element standing for one result-set row. It takes the root object's name, has no
     * parent, may occur zero or more times, and has the result columns as its ordered children.
     */
    private class ResultSetRowDadNode extends VirtualDadNodeAdapter
    {
        private ComplexContentInterface _complexContent = new ResultSetComplex();

        public Name getName()
        {
            return SqlManualQuery.this.getRootObject().getName();
        }
        
        public DadNode getParentDadNode()
        {
            return null;
        }

        public Occurrence getMaxOccurs()
        {
            return Occurrence.OCCURS_UNBOUNDED;
        }
        
        public Occurrence getMinOccurs()
        {
            return Occurrence.OCCURS_ZERO;
        }
        
        public ConfigObject getDefiningConfigObject()
        {
            return SqlManualQuery.this;
        }

        public Project getProject()
        {
            return SqlManualQuery.this.getProject();
        }

        /**
         * The same content object is returned whatever the usage.
         */
        public ComplexContentInterface dgetComplexContent(short usage)
        {
            return _complexContent;
        }

        /**
         * Null when this object belongs to no definition group.
         */
        public MessageDefinitionGroup getDefiningGroup()
        {
            DefinitionGroup dg = DefinitionGroup.getGroupForObject(SqlManualQuery.this);
            if (dg != null)
            {
                return dg.getUnqualifiedMDG(SqlManualQuery.this);
            }
            else
            {
                return null;
            }
        }

        public int getSchemaEquivalentAsInt()
        {
            return SchemaEquivalent.ELEMENT;
        }

        /**
         * Each call re-reads the root definition's result-column list rather than d_resultColumns,
         * so children are visible even before buildResultColumns runs, and a null list means no
         * children.
         */
        private class ResultSetComplex
            extends VirtualComplexContentAdapter
        {
            public Compositor dgetCompositor()
            {
                return Compositor.SEQUENCE_COMPOSITOR;
            }
            
            public int dgetChildCount()
            {
                List columns = getResultColumnList();
                if (columns == null)
                {
                    return 0;
                }
                else
                {
                    return columns.size();
                }
            }
            
            /**
             * Children are compared by reference, so an equal but distinct column object yields
             * -1.
             */
            public int dgetIndexOfChild(Object aChild)
            {
                List<SqlResultColumn> columns = getResultColumnList();

                if (columns == null)
                {
                    return -1;
                }
                
                for (int i=0; i<columns.size(); i++)
                {
                    SqlResultColumn col = columns.get(i);
                    if (aChild == col)
                    {
                        return i;
                    }
                }
                return -1;
            }

            public DadNode dgetChild(int index)
            {
                List columns = getResultColumnList();
                if (columns == null)
                {
                    return null;
                }
                else
                {
                    return (SqlResultColumn)columns.get(index);
                }
            }
            
            /**
             * Returns the first column whose name matches through strequals, or null when none
             * matches or the list is absent.
             */
            public DadNode dgetChildOfName(String name)
            {
                List<SqlResultColumn> columns = getResultColumnList();
                if (columns == null)
                {
                    return null;
                }
                else
                {
                    for (SqlResultColumn col : columns)
                    {
                        if (col.getName().strequals(name))
                        {
                            return col;
                        }
                    }
                    return null;
                }
            }
            
            /**
             * Same first-match search as dgetChildOfName, but it returns the position, or -1 when
             * no column matches.
             */
            public int rgetChildIndexForName(String name)
            {
                List<SqlResultColumn> columns = getResultColumnList();
                if (columns == null)
                {
                    return -1;
                }
                else
                {
                    for (int i=0; i<columns.size(); i++)
                    {
                        SqlResultColumn col = columns.get(i);
                        if (col.getName().strequals(name))
                        {
                            return i;
                        }
                    }
                    return -1;
                }
            }

            private List<SqlResultColumn> getResultColumnList()
            {
                return SqlManualQuery.this.getSqlQueryDefinition().dgetSqlResultColumns();
            }
        }
    } // end of ResultSetRowDadNode    
}
