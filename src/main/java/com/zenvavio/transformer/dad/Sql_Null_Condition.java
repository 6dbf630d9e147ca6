/*
 * Models an SQL null test on one column: it renders the column's SQL followed by " IS NULL", or by
 * " IS NOT NULL" when _isNegated is set. The column is a nested SqlNodeSpec child. Setting it
 * retires the old node, attaches the new one under the field name "Column" and fires a change
 * notification. The isNegated flag is a plain boolean that is decoded as an optional XML
 * attribute. Descriptors come from a holder class that adds these two fields after the
 * SqlConditionChoice descriptors.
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

public class Sql_Null_Condition extends SqlConditionChoice 
{
	public SqlNodeSpec getColumn() 
	{
		return _column;
	}

	public void setColumn(SqlNodeSpec aValue, ConfigUpdater originator) 
	{
		SqlNodeSpec existing = getColumn();
		// The replaced column node is finished before the reference is overwritten.
		if (existing != null) existing.finished();
		_column = aValue;
		if (_column != null) { _column.setContainingObject(this, "Column"); setChildState(_column); }	
		fireChangedNotification("Column", -1, existing, aValue, originator);
	}

	private SqlNodeSpec _column;

	public boolean getIsNegated()
    {
        return _isNegated;
    }

    public void setIsNegated(boolean aValue, ConfigUpdater originator)
    {
        boolean existing = getIsNegated();
        _isNegated = aValue;
        // The notification fires even when the value does not change, with the old and new values
        // boxed as Booleans.
        fireChangedNotification("isNegated", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
    }

    private boolean _isNegated;
	@Override
	public void init() 
	{
		super.init();
		_column = null;
		// Defaults to false, which gives the plain IS NULL form when the optional attribute is
		// absent.
		_isNegated = false;
	}
	
    @Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
    {
        super.endConstructionImpl(decoder, parent);
        // The base fields are ended first; this call then covers the local Column and isNegated
        // descriptors from their offset.
        endConstruction(Sql_Null_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), Sql_Null_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    private static class Sql_Null_ConditionDescriptorsHolder
    {   // We are guaranteed to be constructed after SqlConditionChoice
        /**
         * The container is built on first use of the holder class, after the parent descriptors it
         * appends to are in place.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
            new DescriptorsContainer(Sql_Null_Condition.class,getSqlConditionChoiceDescriptors(), makeSql_Null_ConditionDescriptors(), null);
    }

    private static Collection<XMLFieldDescriptor> makeSql_Null_ConditionDescriptors()
    {
        ArrayList<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();
        descriptors.add(new XMLFieldDescriptor("Column", "tmd:SqlNodeSpec", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        // isNegated is written as an attribute with bounds 0 and 1, unlike the Column element with
        // bounds 1 and 1.
        descriptors.add(new XMLFieldDescriptor("isNegated", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return descriptors;
    }

    protected static OrderedXMLFieldDescriptors getSql_Null_ConditionDescriptors()
    {   // We are guaranteed to be constructed after SqlConditionChoice
        return Sql_Null_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

	@Override
	protected OrderedXMLFieldDescriptors getDescriptors() 
	{
		return getSql_Null_ConditionDescriptors();
	}
	@Override
	protected ConfigObject[] getFieldValuesOfTypeNested() 
	{
		Object list = super.getFieldValuesOfTypeNested();		
		// Only the column is a nested config object; the boolean flag is never added to the nested
		// list.
		if (_column != null) list = LazyList.add(list, _column);
		
		int size = LazyList.size(list);
		// An empty list returns the shared empty array, and a list that is already a ConfigObject
		// array is returned without copying.
		if (size == 0) return EMPTY_NESTEDOBJ_ARRAY;
		if (list instanceof ConfigObject[]) return (ConfigObject[])list;

		ConfigObject[] nested = new ConfigObject[size];
		for (int i=0; i<size; i++) nested[i] = (ConfigObject)LazyList.get(list, i);
		return nested;
	}
    @Override
	public void generateSql(boolean singleTable, StringBuilder sqlBuff, List<SqlNodeSpec> placeHolders)
    {
        // _column must be set. For example, a column that renders "T.X" gives "T.X IS NULL", or
        // "T.X IS NOT NULL" when negated.
        _column.generateSql(singleTable, sqlBuff, placeHolders);
        if (_isNegated) sqlBuff.append(" IS NOT NULL");
        else sqlBuff.append(" IS NULL");
    }
}
