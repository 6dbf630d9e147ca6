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
 * Zero, one or more ActionExceptionRules required when this Mapping is invoked as a Sub-Mapping.
 */
public class CalledAsSubmappingActionExceptionRules
	extends ConfigObject
	implements HasActionExceptions
{
	//==================================================================
	// fields
	//==================================================================

	private List<ActionExceptionRule> _actionExceptionRule;
	private boolean _specificAERSetIsImmutable;

	/**
	 * Returns the ActionExceptionRule at the specified position in this list.
	 */
	@Override
	public ActionExceptionRule getActionExceptionRule(int index)
	{
		// Throws IndexOutOfBoundsException for an index outside 0 to count-1. The list is created
		// in init(), so calls before init() throw NullPointerException.
		return _actionExceptionRule.get(index);
	}

	/**
	 * Returns the number of occurrences of the ActionExceptionRule 
	 * element contained in this list.
	 */
	@Override
	public int getActionExceptionRuleCount()
	{
		return _actionExceptionRule.size();
	}

	/**
	 * Returns the index of the first occurrence of the specified ActionExceptionRule 
	 * element in this list, or -1 if this list does not contain an occurrence of 
	 * the specified element.
	 */
	@Override
	public int indexOfActionExceptionRule(ActionExceptionRule aValue)
	{
		return _actionExceptionRule.indexOf(aValue);
	}

	/**
	 * Inserts the specified ActionExceptionRule 
	 * as the last element of this list.
	 */
	@Override
	public void addActionExceptionRule(ActionExceptionRule aValue, ConfigUpdater originator)
	{
		if(aValue == null)
		{
			throw new IllegalArgumentException("Cannot add a null value to a list");
		}

		// The rule is attached to this parent and given its child state before listeners are told.
		// The reported index is the new last position.
		_actionExceptionRule.add(aValue);

		aValue.setContainingObject(this, "ActionExceptionRule");

		setChildState(aValue);

		fireInsertedNotification("ActionExceptionRule", getActionExceptionRuleCount() - 1, aValue, originator);
	}

	/**
	 * Inserts the specified ActionExceptionRule 
	 * at the specified position in this list.
	 */
	@Override
	public void addActionExceptionRule(int index, ActionExceptionRule aValue, ConfigUpdater originator)
	{
		if(aValue == null)
		{
			throw new IllegalArgumentException("Cannot add a null value to a list");
		}

		// Any index from 0 to count is allowed. Index count appends, and anything else throws
		// before the parent is set or any notice fires.
		_actionExceptionRule.add(index, aValue);

		aValue.setContainingObject(this, "ActionExceptionRule");

		setChildState(aValue);

		fireInsertedNotification("ActionExceptionRule", index, aValue, originator);
	}

	/**
	 * Removes the element at the specified position in this list.
	 */
	@Override
	public void removeActionExceptionRule(int index, ConfigUpdater originator)
	{
		ActionExceptionRule existing = getActionExceptionRule(index);

		if(existing != null)
		{
			// finished() runs before removal so the child can drop its back-references while it is
			// still in the list.
			existing.finished(); // signal child the parent is deleting any backreferences etc.
		}

		_actionExceptionRule.remove(index);

		// The list never holds nulls, as add and set reject them, so this check always passes in
		// practice.
		if(existing != null)
		{
			fireDeletedNotification("ActionExceptionRule", index, existing, originator);
		}
	}

	/**
	 * Removes the specified element in this list.
	 */
	@Override
	public void removeActionExceptionRule(ActionExceptionRule target, ConfigUpdater originator)
	{
		int index;

		index = _actionExceptionRule.indexOf(target);

		// Lookup uses equals(). When there are duplicates, only the first match is removed.
		if(index == -1)
			throw new IllegalArgumentException("target object not present");

		removeActionExceptionRule(index, originator);
	}

	/**
	 * Replaces the element at the specified position in this list with the specified element. 
	 */
	@Override
	public void setActionExceptionRule(int index, ActionExceptionRule aValue, ConfigUpdater originator)
	{
		if(aValue == null)
		{
			throw new IllegalArgumentException("Cannot set a null value in a list");
		}

		ActionExceptionRule existing = getActionExceptionRule(index);

		if(existing != null)
		{
			// The outgoing rule is finished before being replaced. A change notification, not a
			// delete or insert, reports the swap.
			existing.finished(); // signal child the parent is deleting any backreferences etc.
		}

		_actionExceptionRule.set(index, aValue);

		aValue.setContainingObject(this, "ActionExceptionRule");

		setChildState(aValue);

		fireChangedNotification("ActionExceptionRule", index, existing, aValue, originator);
	}

	/**
	 * Replaces the specified element in this list with another element. 
	 */
	@Override
	public void replaceActionExceptionRule(ActionExceptionRule oldValue, ActionExceptionRule newValue, ConfigUpdater originator)
	{
		if(newValue == null)
		{
			throw new IllegalArgumentException("Cannot replace a value in a list with null");
		}

		int index;

		index = _actionExceptionRule.indexOf(oldValue);

		if(index == -1)
			throw new IllegalArgumentException("target object not present");

		setActionExceptionRule(index, newValue, originator);
	}

	/**
	 * Move the position of the specified element in this list. 
	 */
	@Override
	public void resequenceActionExceptionRule(int oldIndex, int newIndex, ConfigUpdater originator)
	{
		ActionExceptionRule oldValue;

		// newIndex counts positions after the removal. For a list of 3, moving index 0 to 2 puts
		// the element last. The old element is passed as both values in the notice.
		oldValue = _actionExceptionRule.remove(oldIndex);
		_actionExceptionRule.add(newIndex, oldValue);

		fireResequencedNotification("ActionExceptionRule", oldIndex, oldValue, newIndex, oldValue, originator);
	}

	public boolean getSpecificAERSetIsImmutable()
	{
		return _specificAERSetIsImmutable;
	}

	public void setSpecificAERSetIsImmutable(boolean aValue, ConfigUpdater originator)
	{
		boolean existing = getSpecificAERSetIsImmutable();

		_specificAERSetIsImmutable = aValue;

		fireChangedNotification("specificAERSetIsImmutable", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
	}


	//==================================================================
	// init, endConstruction
	//==================================================================
	/**
	 * Resets all fields to their default values.
	 */
	@Override
	public void init()
	{
		_actionExceptionRule = new ArrayList<ActionExceptionRule>();
		_specificAERSetIsImmutable = false;
	}

	/**
	 * This method closes the construction of this object, <B>after</B> all child-objects have been added.
	 * One this method has completed, this object is now in the normal runtime state.
	 */
	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
		throws ConfigFileStructureException
	{
		super.endConstructionImpl(decoder, parent);

		endConstruction(CalledAsSubmappingActionExceptionRulesDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), CalledAsSubmappingActionExceptionRulesDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
	}

	//------------------------------------------------------------------
	// Lazy Initialisation of static descriptors
	//------------------------------------------------------------------

	/**
	 * This class provides an effective way to support the lazy initialisation
	 * of CalledAsSubmappingActionExceptionRulesDescriptors on the demand-pull principle.
	 * 
	 * CalledAsSubmappingActionExceptionRules.makeCalledAsSubmappingActionExceptionRulesDescriptors() will be called on
	 * the 1st access to CalledAsSubmappingActionExceptionRulesDescriptorsHolder.
	 **/
	private static class CalledAsSubmappingActionExceptionRulesDescriptorsHolder
	{
		 // static final DescriptorsContainer means this only ever does work once
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER ;

		static
		{
			DESCRIPTORS_CONTAINER = new DescriptorsContainer(CalledAsSubmappingActionExceptionRules.class, null, makeCalledAsSubmappingActionExceptionRulesDescriptors(),null);
		}
	}

	/**
	 * Create the unordered list of defined CalledAsSubmappingActionExceptionRules descriptors.
	 * <p>
	 * It is called as a static initializer for
	 * CalledAsSubmappingActionExceptionRulesDescriptorsHolder.DESCRIPTORS_CONTAINER; see
	 * getCalledAsSubmappingActionExceptionRulesDescriptors().
	 * 
	 * @see #getCalledAsSubmappingActionExceptionRulesDescriptors()
	 */
	private static Collection<XMLFieldDescriptor> makeCalledAsSubmappingActionExceptionRulesDescriptors()
	{
		List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();

		// A maxOccurs of -1 lets the rule list grow without limit, and minOccurs 0 allows it to be
		// empty.
		descriptors.add(new XMLFieldDescriptor("ActionExceptionRule", "tmd:ActionExceptionRule", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
		descriptors.add(new XMLFieldDescriptor("specificAERSetIsImmutable", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
		
		return descriptors;
	}

	/**
	 * Get the ordered list of defined CalledAsSubmappingActionExceptionRules descriptors.
	 * <p>
	 * It uses a LAZY INITIALIZATION HOLDER CLASS for demand-pull lazy
	 * initialisation of the list.
	 * 
	 * @see CalledAsSubmappingActionExceptionRules#makeCalledAsSubmappingActionExceptionRulesDescriptors()
	 */
	protected static OrderedXMLFieldDescriptors getCalledAsSubmappingActionExceptionRulesDescriptors()
	{
		return CalledAsSubmappingActionExceptionRulesDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	@Override
	protected OrderedXMLFieldDescriptors getDescriptors()
	{
		return getCalledAsSubmappingActionExceptionRulesDescriptors();
	}

	/**
	 * Collects the nested ConfigObject field values of this object.
	 */
	@Override
	protected ConfigObject[] getFieldValuesOfTypeNested()
	{
		Object	list = super.getFieldValuesOfTypeNested();
		// The whole list goes to LazyList in one add call, and an empty list adds nothing.
		if(_actionExceptionRule.size() > 0)
		{
			list = LazyList.add(list, _actionExceptionRule);
		}
		int size = LazyList.size(list);
		if(size == 0)
		{
			return ConfigObject.EMPTY_NESTEDOBJ_ARRAY;
		}
		if(list instanceof ConfigObject[])
		{
			return (ConfigObject[])list;
		}
		ConfigObject[] values = new ConfigObject[size];
		for(int i = 0; i < size; i++)
		{
			values[i] = (ConfigObject)LazyList.get(list, i);
		}
		return values;
	}


	@Override
	public int[] getApplicableAERScenarios()
	{
		return NamedActionSet.APPLICABLE_AER_SCENARIOS;
	}

	/**
	 * Set of currently applicable Actions to be executed in the event of an AER trigger.
	 */
	private ActionExceptionSet d_actionExceptionSet;

	@Override
	public ActionExceptionSet getActionExceptionSet()
	{
		return d_actionExceptionSet;
	}

	/**
	 * With a group, the set is built from the group's own set. Without one, it is built from this
	 * object alone.
	 */
	public void buildDesignTime(DefinitionGroup group)
	{
		// Inherit from the group's set when a group is given.
		if(group != null)
		{
			d_actionExceptionSet = ActionExceptionSet.getActionExceptionSet(this, group.getActionExceptionSet());
		}
		else
		{
			d_actionExceptionSet = ActionExceptionSet.getActionExceptionSet(this);
		}
	}
}
