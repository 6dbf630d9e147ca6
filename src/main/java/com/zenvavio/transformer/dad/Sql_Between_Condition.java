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
 * <B> &lt;xs:complexType&gt; name="Sql_Between_Condition"</B>
 */
public class Sql_Between_Condition
    extends SqlConditionChoice
{

    private SqlNodeSpec _column;
    private SqlNodeSpec _lowValue;
    private SqlNodeSpec _highValue;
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
        // The replaced child is told it is finished before the field is overwritten, so its detach
        // runs while it is still reachable.
        SqlNodeSpec existing = getColumn();
        if (existing != null)
        {existing.finished();}

        _column = aValue;
        if (aValue != null)
        {
            // The new child records this object and its property name as its container; null
            // clears the property without any detach.
            aValue.setContainingObject(this,"Column");
            setChildState(aValue);
        }

        // Index -1 marks a single-valued property rather than a list position.
        fireChangedNotification("Column",-1, existing, aValue,
                originator);
    }

    /**
     * Property[1:1] of type SqlNodeSpec
     * @return property object, or null.
     */
    public SqlNodeSpec getLowValue()
    {
        return _lowValue;
    }

    /**
     * Set property[1:1] of type SqlNodeSpec
     * @param aValue - the new value
     */
    public void setLowValue(SqlNodeSpec aValue,
            ConfigUpdater originator)
    {
        SqlNodeSpec existing = getLowValue();
        if (existing != null)
        {existing.finished();}

        _lowValue = aValue;
        if (aValue != null)
        {
            aValue.setContainingObject(this,"LowValue");
            setChildState(aValue);
        }

        fireChangedNotification("LowValue",-1, existing, aValue,
                originator);
    }

    /**
     * Property[1:1] of type SqlNodeSpec
     * @return property object, or null.
     */
    public SqlNodeSpec getHighValue()
    {
        return _highValue;
    }

    /**
     * Set property[1:1] of type SqlNodeSpec
     * @param aValue - the new value
     */
    public void setHighValue(SqlNodeSpec aValue,
            ConfigUpdater originator)
    {
        SqlNodeSpec existing = getHighValue();
        if (existing != null)
        {existing.finished();}

        _highValue = aValue;
        if (aValue != null)
        {
            aValue.setContainingObject(this,"HighValue");
            setChildState(aValue);
        }

        fireChangedNotification("HighValue",-1, existing, aValue,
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
        // Always notifies, even when the value is unchanged.
        _isNegated = aValue;

        fireChangedNotification("isNegated",-1,
                (existing), (aValue), originator);
    }

    /**
     * Resets every field to its default; negation is off unless set.
     */
    public void init()
    {
        super.init();
        _column = null;
        _lowValue = null;
        _highValue = null;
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
        // The superclass checks its own fields first, then this class checks its local descriptors
        // starting at its offset.
        endConstruction(Sql_Between_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.
                getLocalDescriptors(),
                Sql_Between_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.
                getLocalDescriptorsOffset(),false,this);
    }

    /**
     * The holder class defers building the descriptors until first use.
     */
    private static class Sql_Between_ConditionDescriptorsHolder
    {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
                new DescriptorsContainer(Sql_Between_Condition.class,
                getSqlConditionChoiceDescriptors(),
                makeSql_Between_ConditionDescriptors(),null);
    }
    private static Collection<XMLFieldDescriptor>
        makeSql_Between_ConditionDescriptors()
    {
        List<XMLFieldDescriptor> l =
            new ArrayList<XMLFieldDescriptor>();
        // Column, LowValue and HighValue occur exactly once each; isNegated is optional with at
        // most one.
        l.add(
                new XMLFieldDescriptor(
                    "Column"
                    ,"tmd:SqlNodeSpec"
                    ,XMLFieldDescriptor.ELEMENT_REP
                    ,1
                    ,1));
        l.add(
                new XMLFieldDescriptor(
                    "LowValue"
                    ,"tmd:SqlNodeSpec"
                    ,XMLFieldDescriptor.ELEMENT_REP
                    ,1
                    ,1));
        l.add(
                new XMLFieldDescriptor(
                    "HighValue"
                    ,"tmd:SqlNodeSpec"
                    ,XMLFieldDescriptor.ELEMENT_REP
                    ,1
                    ,1));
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
    static protected OrderedXMLFieldDescriptors getSql_Between_ConditionDescriptors()
    {
        return Sql_Between_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.
            getDescriptors();
    }

    /**
     * @return the set of all field descriptors for this class.
     */
    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getSql_Between_ConditionDescriptors();
    }

    /**
     * Retrieve any child fields of complex type.  The descriptors
     * can be used to work out which is which.
     * @return an array of ConfigObject objects, empty if there are none.
     */
    protected ConfigObject[] getFieldValuesOfTypeNested()
    {
        // Only non-null SqlNodeSpec children are appended; isNegated is simple and is not listed
        // here.
        Object list = super.getFieldValuesOfTypeNested();
        if (_column != null)
        {
            list = LazyList.add(list, _column);
        }
        if (_lowValue != null)
        {
            list = LazyList.add(list, _lowValue);
        }
        if (_highValue != null)
        {
            list = LazyList.add(list, _highValue);
        }

        int size = LazyList.size(list);

        if (size == 0)
        {
            return EMPTY_NESTEDOBJ_ARRAY;
        }
        else if (list instanceof ConfigObject[])
        {
            // The lazy list may already be a ConfigObject array and is then returned as is.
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
        String between = " BETWEEN";
        if (_isNegated) {
            between = " NOT BETWEEN";
        }

        // Column, low and high are dereferenced without null checks, so all three must be set;
        // placeholders are collected in the order column, low, high.
        _column.generateSql(singleTable, sqlBuff, placeHolders);
        sqlBuff.append( ' ').append(between );
        _lowValue.generateSql(singleTable, sqlBuff, placeHolders);
        // The output reads "col  BETWEEN low  AND high", with doubled spaces from the separate
        // char and string appends.
        sqlBuff.append( ' ').append(" AND" );
        _highValue.generateSql(singleTable, sqlBuff, placeHolders);
    }

    /**
    * Call this when a deeper level structure has already been
    * prepared.
    */
    @Override
    protected void buildDesignTime2PostChildren()
  {
      // Runs after the children are built, letting the low and high values be made literals.
      SqlNodeSpec.makeLiteralValues(_column, _lowValue);
      SqlNodeSpec.makeLiteralValues(_column, _highValue);
      resetChildErrorFlags();
  }


}
