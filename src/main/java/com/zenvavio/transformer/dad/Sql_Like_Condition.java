package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.util.StringUtils;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <B> &lt;xs:complexType&gt; name="Sql_Like_Condition"</B>
 */
public class Sql_Like_Condition
    extends SqlConditionChoice
{

    private SqlNodeSpec _column;
    /**
     * Pattern is a simple-typed Literal rather than a nested config object, so its setter does no
     * container or finished handling.
     */
    private Literal _pattern;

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
     * Property[1:1] of type Literal
     * @return property object, or null.
     */
    public Literal getPattern()
    {
        return _pattern;
    }

    /**
     * Set property[1:1] of type Literal
     * @param aValue - the new value
     */
    public void setPattern(
            Literal aValue,
            ConfigUpdater originator)
        {

        Literal existing = getPattern();
        // Unlike the column, the old pattern gets no finished call.
        _pattern = aValue;

        fireChangedNotification("Pattern",-1, existing, aValue,
                originator);
    }

    public void init()
    {
        super.init();
        _column = null;
        _pattern = null;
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
        endConstruction(Sql_Like_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.
                getLocalDescriptors(),
                Sql_Like_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.
                getLocalDescriptorsOffset(),false,this);
    }

    private static class Sql_Like_ConditionDescriptorsHolder
    {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
                new DescriptorsContainer(Sql_Like_Condition.class,
                getSqlConditionChoiceDescriptors(),
                makeSql_Like_ConditionDescriptors(),null);
    }
    private static Collection<XMLFieldDescriptor>
        makeSql_Like_ConditionDescriptors()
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
        l.add(
                new XMLFieldDescriptor(
                    "Pattern"
                    ,"tmd:Literal"
                    ,XMLFieldDescriptor.ELEMENT_REP
                    ,1
                    ,1));

        return l;
    }

    /**
     * @return the set of all field descriptors for this class.
     */
    static protected OrderedXMLFieldDescriptors getSql_Like_ConditionDescriptors()
    {
        return Sql_Like_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.
            getDescriptors();
    }

    /**
     * @return the set of all field descriptors for this class.
     */
    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getSql_Like_ConditionDescriptors();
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
     * Retrieve any child fields of simple type, as ValidatedValue[] objects.
     * @return an array of ValidatedValue objects, empty if there are none.
     */
    protected ValidatedValue[] getFieldValuesOfTypeSimple()
    {
        // Pattern is the only simple-typed child; the column is listed among the nested ones
        // instead.
        Object list = super.getFieldValuesOfTypeSimple();
        if (_pattern != null)
        {
            list = LazyList.add(list, _pattern);
        }

        int size = LazyList.size(list);

        if (size == 0)
        {
            return EMPTY_SIMPLE_ARRAY;
        }
        else if (list instanceof ValidatedValue[])
        {
            return (ValidatedValue[]) list;
        }
        ValidatedValue[] a = new ValidatedValue[size];
        for (int i = 0; i < size; i++)
        {
            a[i] = (ValidatedValue) LazyList.get(list, i);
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
        // The column and pattern must both be non-null, since neither is checked.
        _column.generateSql(singleTable, sqlBuff, placeHolders);
        // Opens the quoted literal; the pattern is written inline, not added to placeHolders.
        sqlBuff.append( ' ').append(" LIKE '" );

        // A blank pattern is written as a visible "- Please Specify -" prompt, so the SQL still
        // has a closed literal.
        if (StringUtils.isBlank(_pattern.toString())) {
            sqlBuff.append( ' ').append("- Please Specify -" ).append("'");
        }
        else {
            // quotes are doubled so the pattern stays inside the SQL string literal
            sqlBuff.append(_pattern.toString().replace("'", "''")).append("'" );
        }
    }


}
