/*
 * Models a negated SQL condition: it holds one nested SqlCondition and renders it as " NOT (" +
 * child SQL + " )". The child lives in _condition; setCondition retires the old child, attaches
 * the new one under the field name "Condition" and fires a change notification. Decoding uses a
 * descriptor container that adds one "Condition" element after the SqlConditionChoice descriptors.
 * generateSql needs the child to be set first.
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
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Sql_NOT_Condition extends SqlConditionChoice implements INotCondition<SqlCondition>
{
	private SqlCondition _condition;

	public SqlCondition getCondition() 
	{
		return _condition;
	}

	public void setCondition(SqlCondition aValue, ConfigUpdater originator) 
	{
		SqlCondition existing = getCondition();
		// The old child is sent finished() before it is dropped, so it is not left attached to
		// this object.
		if (existing != null) existing.finished();
		_condition = aValue;
		if (_condition != null) { _condition.setContainingObject(this, "Condition"); setChildState(_condition); }	
		fireChangedNotification("Condition", -1, existing, aValue, originator);
		}
	@Override
	public void init() 
	{
		super.init();
		// Clears the child after the base reset, so a reused instance starts with no nested
		// condition.
		_condition = null; 
	}
	
    @Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
    {
        super.endConstructionImpl(decoder, parent);
        // The base class completes its own fields first; this call then handles only the local
        // descriptors, starting at the local offset after the inherited ones.
        endConstruction(Sql_NOT_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), Sql_NOT_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    private static class Sql_NOT_ConditionDescriptorsHolder
    {   // We are guaranteed to be constructed after SqlConditionChoice
        /**
         * The holder idiom delays building the container until the nested class is first used,
         * when the SqlConditionChoice descriptors it builds on are already available.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
            new DescriptorsContainer(Sql_NOT_Condition.class,getSqlConditionChoiceDescriptors(), makeSql_NOT_ConditionDescriptors(), null);
    }

    private static Collection<XMLFieldDescriptor> makeSql_NOT_ConditionDescriptors()
    {
        ArrayList<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();
        descriptors.add(new XMLFieldDescriptor("Condition", "tmd:SqlCondition", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
       return descriptors;
    }

    protected static OrderedXMLFieldDescriptors getSql_NOT_ConditionDescriptors()
    {   // We are guaranteed to be constructed after SqlConditionChoice
        return Sql_NOT_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

	@Override
	protected OrderedXMLFieldDescriptors getDescriptors() 
	{
		return getSql_NOT_ConditionDescriptors();
	}
	@Override
	protected ConfigObject[] getFieldValuesOfTypeNested() 
	{
		// Adds the child to whatever the base class reports, so nested traversal covers both
		// inherited and local children.
		Object list = super.getFieldValuesOfTypeNested();		
		if (_condition != null) list = LazyList.add(list, _condition);
		
		int size = LazyList.size(list);
		// An empty result shares the constant EMPTY_NESTEDOBJ_ARRAY instead of allocating a new
		// array.
		if (size == 0) return EMPTY_NESTEDOBJ_ARRAY;
		// If the lazy list is already a ConfigObject array it is returned as is; otherwise its
		// elements are copied into a new array.
		if (list instanceof ConfigObject[]) return (ConfigObject[])list;

		ConfigObject[] nested = new ConfigObject[size];
		for (int i=0; i<size; i++) nested[i] = (ConfigObject)LazyList.get(list, i);
		return nested;
	}
	@Override
	public boolean isThisOrSpecificChildInError() 
	{
		// Reports only this object's own error flag and does not look into the nested condition.
		return isInError();
	}
    @Override
	public void generateSql(boolean singleTable, StringBuilder sqlBuff, List<SqlNodeSpec> placeHolders)
    {
        sqlBuff.append(" NOT (");
        // The child must not be null here. For example, a child that writes "A = ?" gives " NOT (A
        // = ? )", and the child adds its own placeholders to placeHolders.
        _condition.generateSql(singleTable, sqlBuff, placeHolders);
        sqlBuff.append(" )"); 
    }
}
