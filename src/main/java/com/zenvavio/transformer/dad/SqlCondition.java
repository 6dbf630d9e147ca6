/*
 * Holds one SQL condition as a choice among seven alternative child nodes: compound, NOT,
 * comparison, null test, between, in and like, each kept in its own field. Outside construction, a
 * setter that fills an empty field first finishes and clears whichever other alternative is set.
 * It then attaches the new child and fires either a plain change or a choice-replaced
 * notification. After decoding, buildDesignTime1PreChildren copies the first non-null field into
 * d_sqlConditionChoice, which generateSql, the error check and the text representation read.
 * negate and insertCompoundOperator wrap a clone of this condition in a new NOT or compound node
 * and install it as the choice.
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
import com.zenvavio.transformer.dad.simpletypes.CompoundConditionOperator;
import com.zenvavio.transformer.dad.simpletypes.SqlCompoundConditionOperator;
import com.zenvavio.transformer.util.LazyList;

import java.util.List;

public class SqlCondition
	extends ConfigObject
	implements ICondition<SqlCondition>
{


private com.zenvavio.transformer.dad.SqlCompoundCondition _sqlCompoundCondition;

public SqlCompoundCondition getSqlCompoundCondition()
{
	return _sqlCompoundCondition;
}

/**
 * Installs the compound alternative. When a non-null value arrives, this field was empty and the
 * object is not under construction, any other current alternative is finished and every field is
 * cleared, so the new value does not sit beside a second alternative. The notification then names
 * the displaced field. Otherwise the value previously held here is finished and a plain change
 * with index -1 is fired. Example: with a SqlComparison set, passing a compound gives oldFieldName
 * "SqlComparison", and fireChoiceReplacedNotification reports the comparison as replaced by the
 * compound.
 */
public void setSqlCompoundCondition(SqlCompoundCondition aValue, ConfigUpdater originator)
{
	SqlCompoundCondition existing = getSqlCompoundCondition();
	String oldFieldName = "SqlCompoundCondition";
	Object existingChoice = null;
	// During construction the swap is skipped, so fields may be filled one after another without
	// clearing each other. When this field already holds a value, it is the current choice and
	// only that value is replaced.
	if ((aValue != null) && (existing == null) && !isUnderConstruction())
	{
		existingChoice = getCurrentChoice();
		if (existingChoice != null)
		{
			// The name must be read before clearAllChoices, because afterwards no field is set and
			// the lookup would return null.
			oldFieldName = getXmlConfigNameOfCurrentChoice();
			if (existingChoice instanceof com.zenvavio.interfaces.Finishable)
				((com.zenvavio.interfaces.Finishable)existingChoice).finished();
			clearAllChoices();
		}
	}
	if (existing != null)
		existing.finished();
	_sqlCompoundCondition = aValue;
	if (aValue != null)
	{
		// The child is told its container and field name, which the getParent... methods and
		// getTextRepresentation later read back through getContainingObject.
		aValue.setContainingObject(this, "SqlCompoundCondition");
		setChildState(aValue);
	}
	// If no other alternative was displaced, oldFieldName keeps this field's own name, and that
	// selects the plain change notification.
	if ("SqlCompoundCondition".equals(oldFieldName))
		fireChangedNotification("SqlCompoundCondition", -1, existing, aValue, originator);
	else
		fireChoiceReplacedNotification(oldFieldName, "SqlCompoundCondition", existingChoice, aValue, originator);
}

private com.zenvavio.transformer.dad.Sql_NOT_Condition _sql_NOT_Condition;

public Sql_NOT_Condition getSql_NOT_Condition()
{
	return _sql_NOT_Condition;
}

/**
 * Same replacement protocol as setSqlCompoundCondition, applied to the NOT alternative.
 */
public void setSql_NOT_Condition(Sql_NOT_Condition aValue, ConfigUpdater originator)
{
	Sql_NOT_Condition existing = getSql_NOT_Condition();
	String oldFieldName = "Sql_NOT_Condition";
	Object existingChoice = null;
	if ((aValue != null) && (existing == null) && !isUnderConstruction())
	{
		existingChoice = getCurrentChoice();
		if (existingChoice != null)
		{
			oldFieldName = getXmlConfigNameOfCurrentChoice();
			if (existingChoice instanceof com.zenvavio.interfaces.Finishable)
				((com.zenvavio.interfaces.Finishable)existingChoice).finished();
			clearAllChoices();
		}
	}
	if (existing != null)
		existing.finished();
	_sql_NOT_Condition = aValue;
	if (aValue != null)
	{
		aValue.setContainingObject(this, "Sql_NOT_Condition");
		setChildState(aValue);
	}
	if ("Sql_NOT_Condition".equals(oldFieldName))
		fireChangedNotification("Sql_NOT_Condition", -1, existing, aValue, originator);
	else
		fireChoiceReplacedNotification(oldFieldName, "Sql_NOT_Condition", existingChoice, aValue, originator);
}

private com.zenvavio.transformer.dad.SqlComparison _sqlComparison;

public SqlComparison getSqlComparison()
{
	return _sqlComparison;
}

/**
 * Same replacement protocol as setSqlCompoundCondition, applied to the comparison alternative.
 */
public void setSqlComparison(SqlComparison aValue, ConfigUpdater originator)
{
	SqlComparison existing = getSqlComparison();
	String oldFieldName = "SqlComparison";
	Object existingChoice = null;
	if ((aValue != null) && (existing == null) && !isUnderConstruction())
	{
		existingChoice = getCurrentChoice();
		if (existingChoice != null)
		{
			oldFieldName = getXmlConfigNameOfCurrentChoice();
			if (existingChoice instanceof com.zenvavio.interfaces.Finishable)
				((com.zenvavio.interfaces.Finishable)existingChoice).finished();
			clearAllChoices();
		}
	}
	if (existing != null)
		existing.finished();
	_sqlComparison = aValue;
	if (aValue != null)
	{
		aValue.setContainingObject(this, "SqlComparison");
		setChildState(aValue);
	}
	if ("SqlComparison".equals(oldFieldName))
		fireChangedNotification("SqlComparison", -1, existing, aValue, originator);
	else
		fireChoiceReplacedNotification(oldFieldName, "SqlComparison", existingChoice, aValue, originator);
}

private com.zenvavio.transformer.dad.Sql_Null_Condition _sql_Null_Condition;

public Sql_Null_Condition getSql_Null_Condition()
{
	return _sql_Null_Condition;
}

/**
 * Same replacement protocol as setSqlCompoundCondition, applied to the null-test alternative.
 */
public void setSql_Null_Condition(Sql_Null_Condition aValue, ConfigUpdater originator)
{
	Sql_Null_Condition existing = getSql_Null_Condition();
	String oldFieldName = "Sql_Null_Condition";
	Object existingChoice = null;
	if ((aValue != null) && (existing == null) && !isUnderConstruction())
	{
		existingChoice = getCurrentChoice();
		if (existingChoice != null)
		{
			oldFieldName = getXmlConfigNameOfCurrentChoice();
			if (existingChoice instanceof com.zenvavio.interfaces.Finishable)
				((com.zenvavio.interfaces.Finishable)existingChoice).finished();
			clearAllChoices();
		}
	}
	if (existing != null)
		existing.finished();
	_sql_Null_Condition = aValue;
	if (aValue != null)
	{
		aValue.setContainingObject(this, "Sql_Null_Condition");
		setChildState(aValue);
	}
	if ("Sql_Null_Condition".equals(oldFieldName))
		fireChangedNotification("Sql_Null_Condition", -1, existing, aValue, originator);
	else
		fireChoiceReplacedNotification(oldFieldName, "Sql_Null_Condition", existingChoice, aValue, originator);
}

private com.zenvavio.transformer.dad.Sql_Between_Condition _sql_Between_Condition;

public Sql_Between_Condition getSql_Between_Condition()
{
	return _sql_Between_Condition;
}

/**
 * Same replacement protocol as setSqlCompoundCondition, applied to the between alternative.
 */
public void setSql_Between_Condition(Sql_Between_Condition aValue, ConfigUpdater originator)
{
	Sql_Between_Condition existing = getSql_Between_Condition();
	String oldFieldName = "Sql_Between_Condition";
	Object existingChoice = null;
	if ((aValue != null) && (existing == null) && !isUnderConstruction())
	{
		existingChoice = getCurrentChoice();
		if (existingChoice != null)
		{
			oldFieldName = getXmlConfigNameOfCurrentChoice();
			if (existingChoice instanceof com.zenvavio.interfaces.Finishable)
				((com.zenvavio.interfaces.Finishable)existingChoice).finished();
			clearAllChoices();
		}
	}
	if (existing != null)
		existing.finished();
	_sql_Between_Condition = aValue;
	if (aValue != null)
	{
		aValue.setContainingObject(this, "Sql_Between_Condition");
		setChildState(aValue);
	}
	if ("Sql_Between_Condition".equals(oldFieldName))
		fireChangedNotification("Sql_Between_Condition", -1, existing, aValue, originator);
	else
		fireChoiceReplacedNotification(oldFieldName, "Sql_Between_Condition", existingChoice, aValue, originator);
}

private com.zenvavio.transformer.dad.Sql_In_Condition _sql_In_Condition;

public Sql_In_Condition getSql_In_Condition()
{
	return _sql_In_Condition;
}

/**
 * Same replacement protocol as setSqlCompoundCondition, applied to the in alternative.
 */
public void setSql_In_Condition(Sql_In_Condition aValue, ConfigUpdater originator)
{
	Sql_In_Condition existing = getSql_In_Condition();
	String oldFieldName = "Sql_In_Condition";
	Object existingChoice = null;
	if ((aValue != null) && (existing == null) && !isUnderConstruction())
	{
		existingChoice = getCurrentChoice();
		if (existingChoice != null)
		{
			oldFieldName = getXmlConfigNameOfCurrentChoice();
			if (existingChoice instanceof com.zenvavio.interfaces.Finishable)
				((com.zenvavio.interfaces.Finishable)existingChoice).finished();
			clearAllChoices();
		}
	}
	if (existing != null)
		existing.finished();
	_sql_In_Condition = aValue;
	if (aValue != null)
	{
		aValue.setContainingObject(this, "Sql_In_Condition");
		setChildState(aValue);
	}
	if ("Sql_In_Condition".equals(oldFieldName))
		fireChangedNotification("Sql_In_Condition", -1, existing, aValue, originator);
	else
		fireChoiceReplacedNotification(oldFieldName, "Sql_In_Condition", existingChoice, aValue, originator);
}

private com.zenvavio.transformer.dad.Sql_Like_Condition _sql_Like_Condition;

public Sql_Like_Condition getSql_Like_Condition()
{
	return _sql_Like_Condition;
}

/**
 * Same replacement protocol as setSqlCompoundCondition, applied to the like alternative.
 */
public void setSql_Like_Condition(Sql_Like_Condition aValue, ConfigUpdater originator)
{
	Sql_Like_Condition existing = getSql_Like_Condition();
	String oldFieldName = "Sql_Like_Condition";
	Object existingChoice = null;
	if ((aValue != null) && (existing == null) && !isUnderConstruction())
	{
		existingChoice = getCurrentChoice();
		if (existingChoice != null)
		{
			oldFieldName = getXmlConfigNameOfCurrentChoice();
			if (existingChoice instanceof com.zenvavio.interfaces.Finishable)
				((com.zenvavio.interfaces.Finishable)existingChoice).finished();
			clearAllChoices();
		}
	}
	if (existing != null)
		existing.finished();
	_sql_Like_Condition = aValue;
	if (aValue != null)
	{
		aValue.setContainingObject(this, "Sql_Like_Condition");
		setChildState(aValue);
	}
	if ("Sql_Like_Condition".equals(oldFieldName))
		fireChangedNotification("Sql_Like_Condition", -1, existing, aValue, originator);
	else
		fireChoiceReplacedNotification(oldFieldName, "Sql_Like_Condition", existingChoice, aValue, originator);
}

/**
 * Returns the first non-null field in a fixed priority order, so if several were set during
 * construction the compound one wins. The order must match getXmlConfigNameOfCurrentChoice so that
 * the value and the name reported to the setters agree. Returns null when no alternative is set.
 */
public Object getCurrentChoice()
{
	if (getSqlCompoundCondition() != null)
		return getSqlCompoundCondition();
	if (getSql_NOT_Condition() != null)
		return getSql_NOT_Condition();
	if (getSqlComparison() != null)
		return getSqlComparison();
	if (getSql_Null_Condition() != null)
		return getSql_Null_Condition();
	if (getSql_Between_Condition() != null)
		return getSql_Between_Condition();
	if (getSql_In_Condition() != null)
		return getSql_In_Condition();
	if (getSql_Like_Condition() != null)
		return getSql_Like_Condition();
	return null;
}

/**
 * Walks the same order as getCurrentChoice and returns the matching field name, or null when every
 * field is empty.
 */
public String getXmlConfigNameOfCurrentChoice()
{
	if (getSqlCompoundCondition() != null)
		return "SqlCompoundCondition";
	if (getSql_NOT_Condition() != null)
		return "Sql_NOT_Condition";
	if (getSqlComparison() != null)
		return "SqlComparison";
	if (getSql_Null_Condition() != null)
		return "Sql_Null_Condition";
	if (getSql_Between_Condition() != null)
		return "Sql_Between_Condition";
	if (getSql_In_Condition() != null)
		return "Sql_In_Condition";
	if (getSql_Like_Condition() != null)
		return "Sql_Like_Condition";
	return null;
}

/**
 * Nulls the fields directly, without finishing the values or firing notifications. The setters
 * finish the displaced choice before calling this and notify afterwards.
 */
private void clearAllChoices()
{
	_sqlCompoundCondition = null;
	_sql_NOT_Condition = null;
	_sqlComparison = null;
	_sql_Null_Condition = null;
	_sql_Between_Condition = null;
	_sql_In_Condition = null;
	_sql_Like_Condition = null;
}

/**
 * Resets every alternative to empty, so a freshly initialised condition has no current choice.
 */
@Override
public void init()
{
	_sqlCompoundCondition = null;
	_sql_NOT_Condition = null;
	_sqlComparison = null;
	_sql_Null_Condition = null;
	_sql_Between_Condition = null;
	_sql_In_Condition = null;
	_sql_Like_Condition = null;
}

@Override
protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
		throws ConfigFileStructureException
{
	super.endConstructionImpl(decoder,parent);
	// Completes construction against this class's local descriptors, after the base class has done
	// its part. This class passes true here, where SqlConditionChoice passes false.
	endConstruction(SqlConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
		SqlConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
		true,
		this);
}

// Holder class: the descriptors are built on first use.
private static class SqlConditionDescriptorsHolder
{

	/**
	 * Built with no parent container and with the seven element descriptors for the alternatives.
	 */
	private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
		new DescriptorsContainer(
			SqlCondition.class,
			null,
			makeSqlConditionDescriptors(),
			null);

}

/**
 * Lists the seven alternatives as elements with "tmd:" qualified names, in the same order as
 * getCurrentChoice.
 */
private static java.util.Collection<XMLFieldDescriptor> makeSqlConditionDescriptors()
{
	java.util.List<XMLFieldDescriptor> fields = new java.util.ArrayList<XMLFieldDescriptor>();
	fields.add(new XMLFieldDescriptor("SqlCompoundCondition", "tmd:SqlCompoundCondition", XMLFieldDescriptor.ELEMENT_REP, 1,1));
	fields.add(new XMLFieldDescriptor("Sql_NOT_Condition", "tmd:Sql_NOT_Condition", XMLFieldDescriptor.ELEMENT_REP, 1,1));
	fields.add(new XMLFieldDescriptor("SqlComparison", "tmd:SqlComparison", XMLFieldDescriptor.ELEMENT_REP, 1,1));
	fields.add(new XMLFieldDescriptor("Sql_Null_Condition", "tmd:Sql_Null_Condition", XMLFieldDescriptor.ELEMENT_REP, 1,1));
	fields.add(new XMLFieldDescriptor("Sql_Between_Condition", "tmd:Sql_Between_Condition", XMLFieldDescriptor.ELEMENT_REP, 1,1));
	fields.add(new XMLFieldDescriptor("Sql_In_Condition", "tmd:Sql_In_Condition", XMLFieldDescriptor.ELEMENT_REP, 1,1));
	fields.add(new XMLFieldDescriptor("Sql_Like_Condition", "tmd:Sql_Like_Condition", XMLFieldDescriptor.ELEMENT_REP, 1,1));
	return fields;
}

protected static OrderedXMLFieldDescriptors getSqlConditionDescriptors()
{
	return SqlConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
}

@Override
protected OrderedXMLFieldDescriptors getDescriptors()
{
	return getSqlConditionDescriptors();
}

// Return a list of the values of fields that are also Decodable nodes
@Override
protected ConfigObject[] getFieldValuesOfTypeNested()
{
	// Starts from whatever the superclass reports and appends each non-null alternative through
	// LazyList. An empty result returns the shared EMPTY_NESTEDOBJ_ARRAY, and a result that is
	// already a ConfigObject[] is returned as is. Any other result is copied element by element.
	// Example: with only _sqlComparison set and nothing from the superclass, size is 1 and the
	// array holds just that comparison.
	Object list = super.getFieldValuesOfTypeNested();
	if (_sqlCompoundCondition != null) list = LazyList.add(list, _sqlCompoundCondition);
	if (_sql_NOT_Condition != null) list = LazyList.add(list, _sql_NOT_Condition);
	if (_sqlComparison != null) list = LazyList.add(list, _sqlComparison);
	if (_sql_Null_Condition != null) list = LazyList.add(list, _sql_Null_Condition);
	if (_sql_Between_Condition != null) list = LazyList.add(list, _sql_Between_Condition);
	if (_sql_In_Condition != null) list = LazyList.add(list, _sql_In_Condition);
	if (_sql_Like_Condition != null) list = LazyList.add(list, _sql_Like_Condition);
	int size = LazyList.size(list);
	if (size == 0)
		return EMPTY_NESTEDOBJ_ARRAY;
	if (list instanceof ConfigObject[])
		return (ConfigObject[])list;
	ConfigObject[] array = new ConfigObject[size];
	for (int i = 0 ; i < size ; i++) array[i] = (ConfigObject)LazyList.get(list, i);
	return array;
}
	
/**
 * Delegates to setSql_NOT_Condition, so it follows the same replacement and notification protocol.
 */
public void setNotCondition(Sql_NOT_Condition condition, ConfigUpdater updater) {
	setSql_NOT_Condition(condition, updater);
}

/**
 * True only when the compound field is set, even if another alternative was also filled during
 * construction.
 */
@Override
public boolean isCompoundCondition() {
	return getCompoundCondition() != null;
}

@Override
public boolean isNotCondition() {
	return getSql_NOT_Condition() != null;
}

@Override
public Sql_NOT_Condition getNotCondition() {
	return getSql_NOT_Condition();
}

/**
 * Accepts any ICompoundCondition parent, which is broader than getParentCompoundCondition, since
 * that method returns only a SqlCompoundCondition.
 */
@Override
public boolean isParentACompoundCondition() {
	ConfigObject parent = getContainingObject();
	return parent instanceof ICompoundCondition;
}

@Override
public boolean isParentANotCondition() {
	ConfigObject parent = getContainingObject();
	return parent instanceof Sql_NOT_Condition;
}

@Override
public SqlCompoundCondition getCompoundCondition() {
	return getSqlCompoundCondition();
}

@Override
public SqlCompoundCondition getParentCompoundCondition() {
	ConfigObject parent = getContainingObject();
	if (parent instanceof SqlCompoundCondition)
		return (SqlCompoundCondition)parent;
	return null;
}

@Override
public Sql_NOT_Condition getParentNotCondition() {
	ConfigObject parent = getContainingObject();
	if (parent instanceof Sql_NOT_Condition)
		return (Sql_NOT_Condition)parent;
	return null;
}

@Override
public SqlCondition createClone()
{
	// The cast relies on cloneSelf returning an object of this same class.
	return (SqlCondition)cloneSelf();
}

@Override
public void negate(ConfigUpdater updater)
{
	// The clone is taken before setSql_NOT_Condition clears this object's fields, so the NOT node
	// wraps the old content. The inner set uses a null updater, leaving the final setter as the
	// only notification to the caller's updater. Example: a condition holding a comparison becomes
	// a condition holding NOT(copy of that comparison condition).
	Sql_NOT_Condition notC = new Sql_NOT_Condition();
	notC.setCondition(createClone(), null);
	notC.applyDefaults();
	setSql_NOT_Condition(notC, updater);
}

@Override
public void insertCompoundOperator(CompoundConditionOperator.Type operatorType, ConfigUpdater updater)
{
	// Same pattern as negate: a new compound with the given operator receives a clone of this
	// condition as its first member. Only then does the compound replace the current alternative,
	// so the original content ends up one level down.
	SqlCompoundCondition compound = new SqlCompoundCondition();
	SqlCompoundConditionOperator operator = new SqlCompoundConditionOperator(operatorType);
	compound.setOperator(operator, null);
	compound.addCondition(createClone(), null);
	compound.applyDefaults();
	setSqlCompoundCondition(compound, updater);
}

/**
 * Reads d_sqlConditionChoice rather than the fields, so it returns null for a null condition,
 * before buildDesignTime1PreChildren has run and after unbuildDesignTime. A comparison whose
 * condition sits inside a SqlCompoundCondition gets ":" and its position appended. For example, if
 * indexOfCondition returns 2, the label is "Comparison:2". A compound is labelled by its
 * operator's toString.
 */
public static String getTextRepresentation(SqlCondition condition) {
	if (condition != null)
	{
		Object choice = condition.dgetSqlConditionChoice();
		if (choice instanceof SqlComparison) {
			StringBuilder sb = new StringBuilder("Comparison");
			ConfigObject parent = condition.getContainingObject();
			if (parent instanceof SqlCompoundCondition)
			{
				sb.append(":");
				sb.append(((SqlCompoundCondition)parent).indexOfCondition(condition));
			}
			return sb.toString();
		}
		else if (choice instanceof SqlCompoundCondition) {
			return ((SqlCompoundCondition)choice).getOperator().toString();
		}
		else if (choice instanceof Sql_NOT_Condition) {
			return "Not";
		}
		else if (choice instanceof Sql_Null_Condition) {
			return "Is Null";
		}
		else if (choice instanceof Sql_Between_Condition) {
			return "Between";
		}
		else if (choice instanceof Sql_In_Condition) {
			return "In";
		}
		else if (choice instanceof Sql_Like_Condition) {
			return "Like";
		}
	}
	return null;
}

@Override
public String toString() {
	// Wraps the label, giving for example "SqlCondition[Not]", or "SqlCondition[null]" when no
	// design-time choice is built.
	StringBuilder sb = new StringBuilder("SqlCondition[");
	sb.append(getTextRepresentation(this));
	sb.append("]");
	return sb.toString();
}

/**
 * Design-time snapshot of the active alternative. All seven field types are assignable to it, so
 * each is a SqlConditionChoice.
 */
private SqlConditionChoice d_sqlConditionChoice;

public SqlConditionChoice dgetSqlConditionChoice()
{
	return d_sqlConditionChoice;
}

@Override
public boolean isThisOrSpecificChildInError()
{
	// Treats a condition with no resolved alternative as in error, as well as one whose chosen
	// alternative reports an error.
	return (d_sqlConditionChoice == null) || d_sqlConditionChoice.isThisOrSpecificChildInError();
}

@Override
protected void unbuildDesignTime()
{
	// Drops the snapshot. generateSql then emits nothing and the text representation is null until
	// the next build.
	d_sqlConditionChoice = null;
}

@Override
protected void buildDesignTime1PreChildren()
{
	// Uses the same priority order as getCurrentChoice and sets null when no field is filled.
	if (_sqlCompoundCondition != null)
		d_sqlConditionChoice = _sqlCompoundCondition;
	else if (_sql_NOT_Condition != null)
		d_sqlConditionChoice = _sql_NOT_Condition;
	else if (_sqlComparison != null)
		d_sqlConditionChoice = _sqlComparison;
	else if (_sql_Null_Condition != null)
		d_sqlConditionChoice = _sql_Null_Condition;
	else if (_sql_Between_Condition != null)
		d_sqlConditionChoice = _sql_Between_Condition;
	else if (_sql_In_Condition != null)
		d_sqlConditionChoice = _sql_In_Condition;
	else if (_sql_Like_Condition != null)
		d_sqlConditionChoice = _sql_Like_Condition;
	else
		d_sqlConditionChoice = null;
}

/**
 * Appends nothing when no alternative was resolved. Otherwise the chosen alternative writes its
 * SQL to sb and records its placeholders in placeHolders.
 */
public void generateSql(boolean singleTable, StringBuilder sb, List<SqlNodeSpec> placeHolders)
{
	if (d_sqlConditionChoice != null)
		d_sqlConditionChoice.generateSql(singleTable, sb, placeHolders);
}

}
