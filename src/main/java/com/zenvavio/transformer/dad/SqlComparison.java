/*
 * Models a comparison condition made of two SqlNodeSpec terms and an operator, decoded from config
 * through descriptors that add three fields to those of SqlConditionChoice. The term setters
 * finish the child being replaced and attach the new one to this object under its field name
 * before firing a change notification. generateSql writes the first term, then the operator's
 * comparison string, then the second term into a shared buffer and placeholder list. After the
 * children are built, the two terms are passed together to makeLiteralValues and the child error
 * flags are reset.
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
import com.zenvavio.transformer.dad.simpletypes.SqlComparisonConditionOperator;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlComparison extends SqlConditionChoice {
	private SqlNodeSpec _firstTerm; /* 1..1 */
	private SqlComparisonConditionOperator _operator; /* 1..1 */
	private SqlNodeSpec _secondTerm; /* 1..1 */


	public SqlNodeSpec getFirstTerm()
	{
		return _firstTerm;
	}

	public void setFirstTerm(SqlNodeSpec aValue,ConfigUpdater originator)
	{
		// The replaced term is finished before the swap; a null value clears the field without
		// attaching anything.
		SqlNodeSpec existing=getFirstTerm();
		if(existing!=null) existing.finished();
		_firstTerm=aValue;
		if(aValue!=null)
		{
			// Records this object and the field name as the new term's container.
			aValue.setContainingObject(this,"FirstTerm");
			setChildState(aValue);
		}
		fireChangedNotification("FirstTerm",-1,existing,aValue,originator);
	}

	public SqlComparisonConditionOperator getOperator()
	{
		return _operator;
	}

	public void setOperator(SqlComparisonConditionOperator aValue,ConfigUpdater originator)
	{
		SqlComparisonConditionOperator existing=getOperator();
		// The operator is a simple value, so unlike the terms it is neither finished nor attached.
		_operator=aValue;
		fireChangedNotification("Operator",-1,existing,aValue,originator);
	}

	public SqlNodeSpec getSecondTerm()
	{
		return _secondTerm;
	}

	public void setSecondTerm(SqlNodeSpec aValue,ConfigUpdater originator)
	{
		SqlNodeSpec existing=getSecondTerm();
		if(existing!=null) existing.finished();
		_secondTerm=aValue;
		if(aValue!=null)
		{
			aValue.setContainingObject(this,"SecondTerm");
			setChildState(aValue);
		}
		fireChangedNotification("SecondTerm",-1,existing,aValue,originator);
	}


	@Override
	public void init()
	{
		// super.init runs first so that inherited fields are reset too.
		super.init();
		_firstTerm=null;
		_operator=null;
		_secondTerm=null;
	}

	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
	throws ConfigFileStructureException
	{
		super.endConstructionImpl(decoder,parent);
		endConstruction(
			SqlComparisonDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
			SqlComparisonDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset()
			,false
			,this
		);
	}

	private static class SqlComparisonDescriptorsHolder {
		/**
		 * Combines SqlConditionChoice's descriptors with the three local ones.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER
		=new DescriptorsContainer(
			SqlComparison.class,
			SqlConditionChoice.getSqlConditionChoiceDescriptors(),
			makeSqlComparisonDescriptors(),
			null
		);
	}
	private static Collection<XMLFieldDescriptor> makeSqlComparisonDescriptors()
	{
		List<XMLFieldDescriptor> l=new ArrayList<XMLFieldDescriptor>();
		// Each of the three fields is an element that must occur exactly once.
		l.add(new XMLFieldDescriptor("FirstTerm","tmd:SqlNodeSpec",XMLFieldDescriptor.ELEMENT_REP,1,1));
		l.add(new XMLFieldDescriptor("Operator","tmd:SqlComparisonConditionOperator",XMLFieldDescriptor.ELEMENT_REP,1,1));
		l.add(new XMLFieldDescriptor("SecondTerm","tmd:SqlNodeSpec",XMLFieldDescriptor.ELEMENT_REP,1,1));
		return l;
	}

	protected static OrderedXMLFieldDescriptors getSqlComparisonDescriptors()
	{
		return SqlComparisonDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	// ConfigObjectSupport Implementation

    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getSqlComparisonDescriptors();
    }

    protected ConfigObject[] getFieldValuesOfTypeNested()
    {
        Object list=super.getFieldValuesOfTypeNested();
        // Only the two terms are nested objects, added after the superclass entries; the operator
        // is reported by getFieldValuesOfTypeSimple instead.
        if(_firstTerm!=null) list=LazyList.add(list,_firstTerm);
        if(_secondTerm!=null) list=LazyList.add(list,_secondTerm);
        int size=LazyList.size(list);
        if(size==0)
        {
            return EMPTY_NESTEDOBJ_ARRAY;
        }
        if(list instanceof ConfigObject[])
        {
            return (ConfigObject[])list;
        }
        ConfigObject[] a=new ConfigObject[size];
        for(int i=0;i<size;i++)
        {
            a[i]=(ConfigObject)LazyList.get(list,i);
        }
        return a;
    }

    protected ValidatedValue[] getFieldValuesOfTypeSimple()
    {
        Object list=super.getFieldValuesOfTypeSimple();
        // The operator is the only local simple value; it is skipped when unset.
        if(_operator!=null) list=LazyList.add(list,_operator);
        int size=LazyList.size(list);
        if(size==0)
        {
            return EMPTY_SIMPLE_ARRAY;
        }
        if(list instanceof ValidatedValue[])
        {
            return (ValidatedValue[])list;
        }
        ValidatedValue[] a=new ValidatedValue[size];
        for(int i=0;i<size;i++)
        {
            a[i]=(ValidatedValue)LazyList.get(list,i);
        }
        return a;
    }

    public void generateSql(boolean singleTable, StringBuilder sqlBuff, List<SqlNodeSpec> placeHolders)
    {
    	// Requires both terms and the operator to be set, since none is null-checked.
    	_firstTerm.generateSql(singleTable,sqlBuff,placeHolders);
    	sqlBuff.append(' ').append(_operator.getComparisonTestString());
    	// No space is added after the operator, so any separator before the second term must come
    	// from the term's own generateSql.
    	_secondTerm.generateSql(singleTable,sqlBuff,placeHolders);
    }

	@Override
	protected void buildDesignTime2PostChildren()
	{
		// Both terms go into one call so makeLiteralValues sees them as a pair; the child error
		// flags are reset only afterwards.
		SqlNodeSpec.makeLiteralValues(_firstTerm,_secondTerm);
		resetChildErrorFlags();
	}
}
