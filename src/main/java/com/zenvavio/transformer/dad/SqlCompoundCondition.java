/*
 * Models a compound SQL condition: an ordered list of child SqlCondition objects plus an optional
 * operator. Each list edit keeps the child's link back to this parent and its child state in step,
 * and fires an inserted, deleted, changed or resequenced notification carrying the originator.
 * Static descriptors describe the list as an element and the operator as an attribute, and
 * endConstructionImpl applies them after decoding. generateSql writes the children in order,
 * joined by the operator, and adds parentheses only when the node is nested. init must run before
 * any list method, since it creates the list.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.SqlCompoundConditionOperator;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlCompoundCondition 
extends SqlConditionChoice
implements ICompoundCondition<SqlCondition>
{

    /**
     * Created in init; the add and set methods reject null, so values placed through them are
     * non-null.
     */
    private List<SqlCondition> _condition;
    public SqlCondition getCondition(int index)
    {
        
        return _condition.get(index);
    }
    
    public int getConditionCount()
    {
        
        return _condition.size();
    }
    
    public int indexOfCondition(SqlCondition aValue)
    {
        
        return _condition.indexOf(aValue);
    }

    /**
     * Appends at the end, so the notification index is computed after the add; with two existing
     * children the new one is reported at index 2.
     */
    public void addCondition(SqlCondition aValue, ConfigUpdater originator)
    {
        if(aValue == null)
        {
            throw new IllegalArgumentException(
                    "Cannot add a null value to a list");
        }

        _condition.add(aValue);
        // Links the child back to this parent under "Condition", the same name the descriptor and
        // the notifications use.
        aValue.setContainingObject(this, "Condition");
        setChildState(aValue);

        fireInsertedNotification("Condition", getConditionCount()-1, aValue, originator);
    }

    public void addCondition(int index, SqlCondition aValue, ConfigUpdater originator)
    {
        if(aValue == null)
        {
            throw new IllegalArgumentException(
                    "Cannot add a null value to a list");
        }

        _condition.add(index, aValue);
        aValue.setContainingObject(this, "Condition");
        setChildState(aValue);

        fireInsertedNotification("Condition", index, aValue, originator);
    }

    /**
     * The child is finished before it leaves the list, and the deleted notification reports the
     * old index and child. An out-of-range index fails in getCondition before anything changes.
     */
    public void removeCondition(int index, ConfigUpdater originator)
    {
        SqlCondition existing = getCondition(index);
        if(existing != null)
        {
            existing.finished();
        }

        _condition.remove(index);

        if(existing != null)
        {
            fireDeletedNotification("Condition", index, existing, originator);
        }
    }

    /**
     * Matching uses indexOf, so the first equal child is removed, and an absent target throws
     * instead of doing nothing.
     */
    public void removeCondition(SqlCondition target, ConfigUpdater originator)
    {
        int index = _condition.indexOf(target);
        if(index == -1)
        {
            throw new IllegalArgumentException(
                    "target object not present");
        }

        removeCondition(index, originator);
    }

    /**
     * The old child is finished before the new one is linked, and the changed notification carries
     * both old and new values at the same index.
     */
    public void setCondition(int index, SqlCondition aValue, ConfigUpdater originator)
    {
        if(aValue == null)
        {
            throw new IllegalArgumentException(
                    "Cannot set a null value in a list");
        }        

        SqlCondition existing = getCondition(index);
        if(existing != null)
        {
            existing.finished();
        }

        _condition.set(index, aValue);        
        aValue.setContainingObject(this, "Condition");
        setChildState(aValue);

        fireChangedNotification("Condition", index, existing, aValue, originator);
    }

    /**
     * Throws when oldValue is absent rather than appending newValue.
     */
    public void replaceCondition(SqlCondition oldValue, SqlCondition newValue, ConfigUpdater originator)
    {
        if(newValue == null)
        {
            throw new IllegalArgumentException(
                    "Cannot replace a value in a list with null");
        }        

        int index = _condition.indexOf(oldValue);
        if(index == -1)
        {
            throw new IllegalArgumentException(
                    "target object not present");
        }

        setCondition(index, newValue, originator);
    }

    /**
     * The child is removed and then inserted, so newIndex counts positions after the removal;
     * moving index 0 to 2 in [a,b,c] gives [b,c,a]. Both values in the notification are the moved
     * child.
     */
    public void resequenceCondition(int oldIndex, int newIndex, ConfigUpdater originator)
    {
        SqlCondition oldValue = _condition.remove(oldIndex);
        _condition.add(newIndex, oldValue);
        fireResequencedNotification("Condition", oldIndex, 
                oldValue, newIndex, oldValue, originator);
    }

    private SqlCompoundConditionOperator _operator;
    public SqlCompoundConditionOperator getOperator()
    {
        
        return _operator;
    }
    
    /**
     * Null is accepted here; index -1 in the notification marks a single-valued field rather than
     * a list slot.
     */
    public void setOperator(SqlCompoundConditionOperator aValue, ConfigUpdater originator)
    {
        SqlCompoundConditionOperator existing = getOperator();
        _operator = aValue;
        fireChangedNotification("operator", -1, existing, aValue, originator);
    }


    public void init()
    {
        super.init();
        _condition = new ArrayList<SqlCondition>();
        _operator = null;

    }

    /**
     * Superclass fields are finished first, then only this class's local descriptors, starting at
     * their offset in the combined set.
     */
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
    {        
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(SqlCompoundConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), SqlCompoundConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);

    }


    /**
     * The nested holder class builds the descriptor container on first access, merging the
     * superclass descriptors with this class's own.
     */
    private static class SqlCompoundConditionDescriptorsHolder
    {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(SqlCompoundCondition.class, SqlConditionChoice.getSqlConditionChoiceDescriptors(), SqlCompoundCondition.makeSqlCompoundConditionDescriptors(),null);
    }

    private static Collection<XMLFieldDescriptor> makeSqlCompoundConditionDescriptors()
    {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        // Condition is written as an element with bounds 1 and -1, and operator as an attribute
        // with bounds 0 and 1.
        l.add(new XMLFieldDescriptor("Condition", "tmd:SqlCondition", XMLFieldDescriptor.ELEMENT_REP, 1, -1));
        l.add(new XMLFieldDescriptor("operator", "tmd:SqlCompoundConditionOperator", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        		
        return l;
    }

    protected static OrderedXMLFieldDescriptors getSqlCompoundConditionDescriptors()
    {
        return SqlCompoundConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getSqlCompoundConditionDescriptors();
    }

    /**
     * Adds the child list to the superclass's nested values through LazyList. It returns the
     * shared empty array when there are none, and the list itself when it is already a
     * ConfigObject array; otherwise it copies the values element by element.
     */
    protected ConfigObject[] getFieldValuesOfTypeNested()
    {
        Object list = super.getFieldValuesOfTypeNested();
        if(_condition.size() > 0)
        {
            list = LazyList.add(list, _condition);
        }
                
        int size = LazyList.size(list);
        if(size == 0)
        {
            return EMPTY_NESTEDOBJ_ARRAY;
        }

        if(list instanceof ConfigObject[])
        {
            return (ConfigObject[])list;
        }
        
        ConfigObject[] a = new ConfigObject[size];
        for(int i=0; i<size; i++)
        {
            a[i] = (ConfigObject)LazyList.get(list, i);   
        }
        return a;
    }

    /**
     * Works the same way for simple values, adding the operator only when it is set.
     */
    protected ValidatedValue[] getFieldValuesOfTypeSimple()
    {
        Object list = super.getFieldValuesOfTypeSimple();
        if(_operator != null)
        {
            list = LazyList.add(list, _operator);
        }
                
        int size = LazyList.size(list);
        if(size == 0)
        {
            return EMPTY_SIMPLE_ARRAY;
        }

        if(list instanceof ValidatedValue[])
        {
            return (ValidatedValue[])list;
        }
        
        ValidatedValue[] a = new ValidatedValue[size];
        for(int i=0; i<size; i++)
        {
            a[i] = (ValidatedValue)LazyList.get(list, i);   
        }
        return a;
    }

    /**
     * Only this node's own error flag is checked; the children are not consulted.
     */
    public boolean isThisOrSpecificChildInError()
    {
        return isInError();
    }

    public void generateSql(boolean singleTable, StringBuilder sqlBuff, List<SqlNodeSpec> placeHolders)
    {
        // The root must be a SqlQueryDefinition, otherwise the cast throws.
        SqlQueryDefinition qd = (SqlQueryDefinition)getRootObject();
        // the top-level WHERE condition is not wrapped in parentheses
        boolean topLevel = (getContainingObject()==qd.getSqlOrigin().getSqlAutoQuery().getWhereCondition());
        // Parentheses are added only when there is more than one child and this node is not the
        // WHERE condition itself. A nested node with two children writes " (", the first child, a
        // space and the operator, the second child, then " )"; a single child or a top-level node
        // gets only a leading space.
        int count = getConditionCount();
        if(count>1 && !topLevel)
        {
            sqlBuff.append(" (");
        }
        else
        {
            sqlBuff.append(" ");
        }
        for(int i=0; i < count; i++)
        {
            if(i>0)
            {
                // The operator's string form goes before every child except the first.
                sqlBuff.append(' ').append(_operator);
            }
            
            SqlCondition c = getCondition(i);
            c.generateSql(singleTable, sqlBuff, placeHolders);            
        }   
        if(count>1 && !topLevel)
        {
            sqlBuff.append(" )");
        }
        
    }

}
