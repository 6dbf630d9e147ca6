/*
 * Holds a test definition for one or more enrichment rule sets. They are kept as an ordered list
 * of references and written as repeated XML elements. Each list mutator keeps the same pattern: it
 * rejects null values, finishes a reference it displaces, and registers a new one with
 * setReferenceState. It then fires an inserted, deleted, changed or resequenced notification that
 * carries the list index. getFolderName takes the superclass's folder name and puts the enrichment
 * rule sets group in place of the message definition groups group.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.smartreferences.EnrichmentRuleSetReference;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EnrichmentRuleSetTestDefinition extends MDGRelatedTestDefinition 
{





	/**
	 * Created empty by init, so the list accessors need init to have run. The mutators reject
	 * null, and entries keep their insertion order.
	 */
	private List<EnrichmentRuleSetReference> _ruleSetReference;
	
	  
	/**
	 * Get the indexed item in the list of RuleSetReference
	 */
	
	public EnrichmentRuleSetReference getRuleSetReference(int index)
	{
		// An out-of-range index throws IndexOutOfBoundsException from the list.
		return _ruleSetReference.get(index);
	}


	/**
	 * Get the size of the list of RuleSetReference
	 */
	
	public int getRuleSetReferenceCount()
	{
		return _ruleSetReference.size();
	}


	/**
	 * Get the index of the aValue argument in the list of RuleSetReference
	 */
	
	public int indexOfRuleSetReference(EnrichmentRuleSetReference aValue)
	{
		return _ruleSetReference.indexOf(aValue);
	}


	/**
	 * Add the aValue argument to the list of RuleSetReference
	 */
	
	public void addRuleSetReference(EnrichmentRuleSetReference aValue, ConfigUpdater originator)
	{
		// Null is rejected before the list changes. The notification index is the new last
		// position: appending to a list of two reports index 2.
		if (aValue == null) { throw new IllegalArgumentException("Cannot add a null value to a list"); }
		_ruleSetReference.add(aValue);
		setReferenceState(aValue);
		fireInsertedNotification("RuleSetReference", getRuleSetReferenceCount() - 1, aValue, originator);

	}


	/**
	 * Insert the aValue argument at the specified index in the list of RuleSetReference
	 */
	
	public void addRuleSetReference(int index, EnrichmentRuleSetReference aValue, ConfigUpdater originator)
	{
		if (aValue == null) { throw new IllegalArgumentException("Cannot add a null value to a list"); }
		// Valid indexes run from 0 to the current size; later entries shift up by one.
		_ruleSetReference.add(index, aValue);
		setReferenceState(aValue);
		fireInsertedNotification("RuleSetReference", index, aValue, originator);

	}



	/**
	 * Remove the object at the specified index from the list of RuleSetReference
	 */
	
	public void removeRuleSetReference(int index, ConfigUpdater originator)
	{
		// Reading the entry first means a bad index throws before anything changes.
		EnrichmentRuleSetReference existing = getRuleSetReference(index);
		if (existing != null) 
		{
		  // The reference is finished before it leaves the list; the deletion notification is sent
		  // afterwards and carries the old index.
		  existing.finished();
		}
		_ruleSetReference.remove(index);
		if (existing != null) 
		{
  		fireDeletedNotification("RuleSetReference", index, existing, originator);
		}

	}


	/**
	 * Remove the object referred to by the target argument from the list of RuleSetReference
	 */
	
	public void removeRuleSetReference(EnrichmentRuleSetReference target, ConfigUpdater originator)
	{
		// indexOf matches by equals and finds the first occurrence, so with duplicates only the
		// earliest is removed.
		int index = _ruleSetReference.indexOf(target);
        if (index == -1) { throw new IllegalArgumentException("target object not present"); }
		removeRuleSetReference(index, originator);
	}


	/**
	 * Replace the indexed item in the list of RuleSetReference with the object referred to by the aValue argument
	 */
	
	public void setRuleSetReference(int index, EnrichmentRuleSetReference aValue, ConfigUpdater originator)
	{
		if (aValue == null) { throw new IllegalArgumentException("Cannot set a null value in a list"); }
		// The replaced reference is finished before the slot is overwritten, and the notification
		// carries both the old and new values.
		EnrichmentRuleSetReference existing = getRuleSetReference(index);
		if (existing != null) 
		{
			existing.finished();
		}
		_ruleSetReference.set(index, aValue);
		setReferenceState(aValue);
		fireChangedNotification("RuleSetReference", index, existing, aValue, originator);


	}
	
	/**
	 * Replace the oldValue argument in the list of RuleSetReference with the newValue argument
	 */
	
	public void replaceRuleSetReference(EnrichmentRuleSetReference oldValue, EnrichmentRuleSetReference newValue, ConfigUpdater originator)
	{
		if (newValue == null) { throw new IllegalArgumentException("Cannot replace a value in a list with null"); }
        // Only the first occurrence of oldValue is replaced.
        int index = _ruleSetReference.indexOf(oldValue);
        if (index == -1) { throw new IllegalArgumentException("target object not present"); }
        setRuleSetReference(index, newValue, originator);
	}

	/**
	 * Resequence the list of RuleSetReference from the oldIndex to the newIndex
	 */
	
	public void resequenceRuleSetReference(int oldIndex, int newIndex, ConfigUpdater originator)
	{
		// newIndex counts positions after the removal. For [A,B,C] with oldIndex 0 and newIndex 2,
		// removing gives [B,C] and inserting gives [B,C,A].
		EnrichmentRuleSetReference oldValue = _ruleSetReference.remove(oldIndex);
		_ruleSetReference.add(newIndex, oldValue);
		// The same object is passed as both old and new value, because no reference is finished or
		// registered when entries only move.
		fireResequencedNotification("RuleSetReference", oldIndex, oldValue, newIndex, oldValue, originator);
	}




	@Override
	public void init()
	{
		super.init();
		// Each init call replaces the list with a new empty one, dropping any earlier entries.
		_ruleSetReference = new ArrayList<EnrichmentRuleSetReference>();
	}


	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
		throws ConfigFileStructureException
	{
		super.endConstructionImpl(decoder, parent);
		ConfigObject.endConstruction(EnrichmentRuleSetTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), EnrichmentRuleSetTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
	}


	private static class EnrichmentRuleSetTestDefinitionDescriptorsHolder
	{
	  private static final DescriptorsContainer DESCRIPTORS_CONTAINER =  new DescriptorsContainer(EnrichmentRuleSetTestDefinition.class, MDGRelatedTestDefinition.getMDGRelatedTestDefinitionDescriptors(), makeEnrichmentRuleSetTestDefinitionDescriptors(), null);
	}

	private static Collection<XMLFieldDescriptor> makeEnrichmentRuleSetTestDefinitionDescriptors()
	{
	  List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();
	  // The references are written as repeated XML elements, under the same name used in the list
	  // notifications.
	  descriptors.add(new XMLFieldDescriptor("RuleSetReference", "tmd:EnrichmentRuleSetReference", XMLFieldDescriptor.ELEMENT_REP, 1, -1 ));
	  return descriptors;
	}

	protected static OrderedXMLFieldDescriptors getEnrichmentRuleSetTestDefinitionDescriptors()
	{
	  return EnrichmentRuleSetTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	@Override
	protected OrderedXMLFieldDescriptors getDescriptors()
	{
	  return getEnrichmentRuleSetTestDefinitionDescriptors();
	}



	/**
	 * Overriding to add all contained SmartReferences.
	 */

	@Override
	protected SmartReference[]  getFieldValuesOfTypeSmartReference()
	{

		// must call superclass version first
		Object list = super.getFieldValuesOfTypeSmartReference();
    // The list is only appended when it has entries, so an empty list adds nothing to what the
    // superclass collected.
    if (_ruleSetReference.size() > 0)
    {
      list = LazyList.add(list, _ruleSetReference);
    }

		// The result is built the same way as in other config objects: empty gives the shared
		// array, an existing array is returned as is, and anything else is copied entry by entry.
		int size = LazyList.size(list);
		if (size == 0) {
      return EMPTY_SMARTREF_ARRAY;
    }
		if (list instanceof SmartReference[]) {
      return (SmartReference[]) list;
    }
		SmartReference[] refs = new SmartReference[size];
		for (int i = 0; i < size; i++) {
      refs[i] = (SmartReference) LazyList.get(list, i);
    }
		return refs;
	}

	@Override
	public String getFolderName(boolean forTestData)
	{
		String rtn = super.getFolderName(forTestData);
		if (rtn != null)
		{
			// replaceFirst treats the group name as a regular expression and changes only its
			// first occurrence. A null folder name from the superclass is returned unchanged.
			rtn = rtn.replaceFirst(GroupName.MESSAGE_DEFINITION_GROUPS.toString(), GroupName.ENRICHMENT_RULE_SETS.toString());
		}
		return rtn;
	}

}
