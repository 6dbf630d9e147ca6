package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <B> &lt;xs:complexType&gt; name="Sql_In_Condition"</B>
 */
public class Sql_In_Condition
    extends SqlConditionChoice
{

    private SqlNodeSpec _column;
    /**
     * Values keep their insertion order, which is also the order in the IN list and in
     * placeHolders.
     */
    private List<SqlNodeSpec> _value;
    private boolean _isNegated;

    /**
     * Property[1:1] of type SqlNodeSpec
     * @return property object, or null.
     */
    public SqlNodeSpec getColumn()
    {
        return _column;
    }

    /**
     * Set property[1:1] of type SqlNodeSpec
     * @param aValue - the new value
     */
    public void setColumn(SqlNodeSpec aValue,
            ConfigUpdater originator)
    {
        SqlNodeSpec existing = getColumn();
        if (existing != null)
        {existing.finished();}

        _column = aValue;
        if (aValue != null)
        {
            aValue.setContainingObject(this,"Column");
            setChildState(aValue);
        }

        fireChangedNotification("Column",-1, existing, aValue,
                originator);
    }

    /**
     * Property[1:n] of type SqlNodeSpec
     * @param index which item to get
     * @return property object.
     */
    public SqlNodeSpec getValue(int index)
    {
        // Throws IndexOutOfBoundsException for an index outside 0..count-1.
        return _value.get(index);
    }

    /**
     * the number of Value elements
     * @return size
     */
    public int getValueCount()
    {
        return _value.size();
    }

    /**
     * Find position of aValue in list of Value elements:
     * uses equals(Object) on existing objects to see if aValue is present
     * @param aValue object being searched for
     * @return position, or -1 if not found
     */
    public int indexOfValue(SqlNodeSpec aValue)
    {
        return _value.indexOf(aValue);
    }

    /**
     * Append aValue to list of Value elements
     * @param aValue object to be appended
     */
    public void addValue(SqlNodeSpec aValue,
            ConfigUpdater originator)
    {
        // Nulls are refused so that every list entry can take a container and be rendered.
        if (aValue == null)
        {
            throw new IllegalArgumentException(
                    "Cannot add a null value to a list");
        }
        else
        {
          _value.add(aValue );
            aValue.setContainingObject(this,"Value");
            setChildState(aValue);
            // The inserted index is the last position, computed after the add.
            fireInsertedNotification("Value",
                    getValueCount() - 1,aValue,originator);
        }
    }

    /**
     * Insert aValue to Value[index] in list of Value elements
     * @param index where to insert the object, zero based.
     * @param aValue object to be appended
     */
    public void addValue(int index,SqlNodeSpec aValue,
            ConfigUpdater originator)
    {
        if (aValue == null)
        {
            throw new IllegalArgumentException(
                    "Cannot add a null value to a list");
        }
        else
        {
          // Valid indexes run from 0 to count; count appends, and anything else throws before any
          // notification is sent.
          _value.add(index, aValue );
            aValue.setContainingObject(this,"Value");
            setChildState(aValue);
            fireInsertedNotification("Value",
                    index,aValue,originator);
        }
    }

    /**
     * Remove element from Value list at position 'index'.  An index
     * that is not valid (&lt;0, or &gt; getValueCount()-1) causes an
     * IndexOutOfBoundsException.
     * @param index which element
     */
    public void removeValue(int index,
            ConfigUpdater originator)
    {
        SqlNodeSpec existing = getValue(index);
        // Entries are never null, since the add and set methods refuse null, so the finished and
        // notify calls always run.
        if (existing != null)
        {existing.finished();}
      _value.remove(index );
        if (existing != null)
        {fireDeletedNotification("Value",index,existing,originator);}
    }


    /**
     * Remove element from Value list located by using equals()
     * on target.
     * @param target object to be removed
     */
    public void removeValue(SqlNodeSpec target,
            ConfigUpdater originator)
    {
        // Uses equals, so the first matching element is the one removed.
        int index = _value.indexOf(target);
        if (index == -1)
        {
            throw new IllegalArgumentException("target object not present");
        }
        removeValue(index,originator);
    }

    /**
     * Replace the item at position 'index' in the Value array
     * with the new object.  An index that is not in range causes an
     * IndexOutOfBoundsException.
     * @param index position of item to be replaced
     * @param aValue new object to replace existing object
     */
    public void setValue(
            int index, SqlNodeSpec aValue,
            ConfigUpdater originator)
    {
        if (aValue == null)
        {
            throw new IllegalArgumentException(
                    "Cannot set a null value in a list");
        }
        SqlNodeSpec existing = getValue(index);
        if (existing != null)
        {existing.finished();}
      // The old element is finished before being replaced; the notification carries both the old
      // and new elements.
      _value.set(index, aValue );
        aValue.setContainingObject(this,"Value");
      setChildState(aValue);

        fireChangedNotification("Value",
                index,existing,aValue,originator);
    }

    /**
     * Replace a specific object in the list of Value elements
     * identified by equals(Object).  If the object is not present, an
     * IllegalArgumentException is thrown.
     * @param oldValue object to be replaced
     * @param newValue new object to be set in list
     */
    public void replaceValue(SqlNodeSpec oldValue,
                SqlNodeSpec newValue,
                ConfigUpdater originator)
    {
        if (newValue == null)
        {
            throw new IllegalArgumentException(
                    "Cannot replace a value in a list with null");
        }
        int index = _value.indexOf(oldValue);
        if (index == -1)
        {
            throw new IllegalArgumentException("target object not present");
        }
        setValue(index,newValue,originator );
    }

    /**
     * Re-sequence the target item to a new position n the Value list.
     * @param oldIndex original position of the object
     * @param newIndex desired position of the object
     */
    public void resequenceValue(int oldIndex,
            int newIndex,
            ConfigUpdater originator)
    {
        // newIndex is taken from the list after removal; moving the element at 0 to 2 in [a,b,c]
        // gives [b,c,a].
        SqlNodeSpec oldValue = _value.remove(oldIndex );
        _value.add(newIndex, oldValue );
        fireResequencedNotification("Value",
                oldIndex,oldValue,
                newIndex,oldValue,
                originator);
    }

    // Property[0:1] of type boolean
    public boolean getIsNegated()
    {
        return _isNegated;
    }

    // Property[0:1] of type boolean
    public void setIsNegated(
            boolean aValue,ConfigUpdater originator)
    {
        boolean existing =  getIsNegated();
        _isNegated = aValue;

        fireChangedNotification("isNegated",-1,
                (existing), (aValue), originator);
    }

    public void init()
    {
        super.init();
        _column = null;
        // A fresh empty list; without it getValueCount and generateSql would hit a null.
        _value = new ArrayList<SqlNodeSpec>();
        _isNegated = false;
    }

    /**
     * This is the last operation in loading an object from an XML
     * configuration input.  So it is the correct point to check
     * for the presence of any [1:1] or [1:n] child elements
     * @param decoder
     * @throws ConfigFileStructureException
     */
    protected void endConstructionImpl(
            ConfigDecodableDecoder decoder, ConfigDecodable parent)
            throws ConfigFileStructureException
    {
        super.endConstructionImpl(decoder, parent);
        endConstruction(Sql_In_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.
                getLocalDescriptors(),
                Sql_In_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.
                getLocalDescriptorsOffset(),false,this);
    }

    private static class Sql_In_ConditionDescriptorsHolder
    {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
                new DescriptorsContainer(Sql_In_Condition.class,
                getSqlConditionChoiceDescriptors(),
                makeSql_In_ConditionDescriptors(),null);
    }
    private static Collection<XMLFieldDescriptor>
        makeSql_In_ConditionDescriptors()
    {
        List<XMLFieldDescriptor> l =
            new ArrayList<XMLFieldDescriptor>();
        l.add(
                new XMLFieldDescriptor(
                    "Column"
                    ,"tmd:SqlNodeSpec"
                    ,XMLFieldDescriptor.ELEMENT_REP
                    ,1
                    ,1));
        // Value is required with no upper bound (-1).
        l.add(
                new XMLFieldDescriptor(
                    "Value"
                    ,"tmd:SqlNodeSpec"
                    ,XMLFieldDescriptor.ELEMENT_REP
                    ,1
                    ,-1));
        l.add(
                new XMLFieldDescriptor(
                    "isNegated"
                    ,"xs:boolean"
                    ,XMLFieldDescriptor.ATTRIBUTE_REP
                    ,0
                    ,1));

        return l;
    }

    /**
     * @return the set of all field descriptors for this class.
     */
    static protected OrderedXMLFieldDescriptors getSql_In_ConditionDescriptors()
    {
        return Sql_In_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.
            getDescriptors();
    }

    /**
     * @return the set of all field descriptors for this class.
     */
    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getSql_In_ConditionDescriptors();
    }

    /**
     * Retrieve any child fields of complex type.  The descriptors
     * can be used to work out which is which.
     * @return an array of ConfigObject objects, empty if there are none.
     */
    protected ConfigObject[] getFieldValuesOfTypeNested()
    {
        Object list = super.getFieldValuesOfTypeNested();
        if (_column != null)
        {
            list = LazyList.add(list, _column);
        }
        if (_value.size()>0)
        {
            // Adds the whole list as a single entry rather than its elements.
            list = LazyList.add(list, _value);
        }

        int size = LazyList.size(list);

        if (size == 0)
        {
            return EMPTY_NESTEDOBJ_ARRAY;
        }
        else if (list instanceof ConfigObject[])
        {
            return (ConfigObject[]) list;
        }
        ConfigObject[] a = new ConfigObject[size];
        for (int i = 0; i < size; i++)
        {
            a[i] = (ConfigObject) LazyList.get(list, i);
        }
        return a;
    }

    /**
     * Appends the SQL for this condition to sqlBuff.
     */
    @Override
    public void generateSql(boolean singleTable,
            StringBuilder sqlBuff, List<SqlNodeSpec> placeHolders)
    {
        // A null column is skipped, leaving just " IN (...)".
        if (_column != null)
            _column.generateSql(singleTable, sqlBuff, placeHolders);

        if (_isNegated) {
            sqlBuff.append(" NOT IN (");
        }
        else {
            sqlBuff.append(" IN (");
        }

        // Values are separated by ", "; with no values this emits " IN ()".
        for (int i=0; i < getValueCount(); i++) {
            if (i!=0) {
                sqlBuff.append(", ");
            }
            SqlNodeSpec value = getValue(i);
            if (value != null) {
                value.generateSql(singleTable, sqlBuff, placeHolders);
            }
        }
        sqlBuff.append(")");
    }

    /**
    * Call this when a deeper level structure has already been
    * prepared.
    */
    @Override
    protected void buildDesignTime2PostChildren()
  {
        // Each value is made literal against the column; without a column nothing is done.
        if (_column != null) {
            for (int i=0; i < getValueCount(); i++) {
                SqlNodeSpec.makeLiteralValues(_column, getValue(i));
            }
        }
      resetChildErrorFlags();
  }


}
