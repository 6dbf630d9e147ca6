package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Groups of rules that do mapping of the messages of a referenced MDG
 * 
 */
public class RuleDefinitionGroup extends DefinitionGroup {
	/**
	 * 'MessageDefinitionGroup' variable. Refers the DG associated with the
	 * input message being mapped.
	 */
	private MessageDefinitionGroupReference _messageDefinitionGroupReference;

	/**
	 * Getter method for single message definition group reference
	 * 
	 * @return MessageDefinitionGroupReference
	 */
	public MessageDefinitionGroupReference getMessageDefinitionGroupReference() {
		return _messageDefinitionGroupReference;
	}

	/**
	 * Standard setter method
	 * 
	 * @param aValue
	 * @param originator
	 *            source of update
	 */
	public void setMessageDefinitionGroupReference(
			MessageDefinitionGroupReference aValue, ConfigUpdater originator) {
		// The assert only accepts a reference created with this group as its container, so
		// references cannot be shared between groups.
		assert aValue == null || aValue.getContainingObject() == this;
		MessageDefinitionGroupReference oldValue = getMessageDefinitionGroupReference();
		// Remove old item first.
		if (oldValue != null) {
			// The old reference is finished before the field is replaced, so it stops tracking its
			// target before the new one takes its place.
			oldValue.finished();
		}
		_messageDefinitionGroupReference = aValue;
		// Add new item
		setReferenceState(aValue);
		// The index -1 marks a single-valued field rather than a position in a list.
		fireChangedNotification("MessageDefinitionGroup", -1, oldValue,
				aValue, originator);
	}

	/**
	 * Setter method, value as string.
	 * 
	 * @param aName
	 * @param originator
	 *            source of update
	 */
	public void setMessageDefinitionGroupReference(String aName,
			ConfigUpdater originator) {
		MessageDefinitionGroupReference aValue = null;
		if (aName != null) {
			// A null name clears the reference instead of creating an empty one.
			aValue = new MessageDefinitionGroupReference(this, aName);
		}
		setMessageDefinitionGroupReference(aValue, originator);
	}

	/**
	 * Initialise all fields to empty
	 */
	@Override
	public void init() {
		super.init();
		_messageDefinitionGroupReference = null;
	}

	/**
	 * Complete construction after parsing the config file
	 * 
	 * @param decoder
	 * @param parent
	 * @throws ConfigFileStructureException
	 */
	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder,
			ConfigDecodable parent) throws ConfigFileStructureException // Throws
			// Exception
			// if
			// the
			// config
			// file
			// is
			// corrupted
			{
		super.endConstructionImpl(decoder, parent);
		endConstruction(
				RuleDefinitionGroupDescriptorsHolder.DESCRIPTORS_CONTAINER
						.getLocalDescriptors(),
				RuleDefinitionGroupDescriptorsHolder.DESCRIPTORS_CONTAINER
						.getLocalDescriptorsOffset(), false, this);
	}

	/**
	 * Lazily initialised holder of the descriptors
	 */
	private static class RuleDefinitionGroupDescriptorsHolder {
		/**
		 * The descriptors are built when this holder is first used, so creating them waits until
		 * the class is actually needed.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
				RuleDefinitionGroup.class,
				DefinitionGroup.getDefinitionGroupDescriptors(),
				makeRuleDefinitionGroupDescriptors(), null);
	}

	/**
	 * Create a descriptor for the MessageDefinitionGroup variable
	 * 
	 * @return fields descriptors
	 */
	private static Collection<XMLFieldDescriptor> makeRuleDefinitionGroupDescriptors() {
		List<XMLFieldDescriptor> l = new ArrayList<>();

		// This declares the MessageDefinitionGroup element as a single
		// tmd:MessageDefinitionGroupReference value.
		l.add(new XMLFieldDescriptor("MessageDefinitionGroup",
				"tmd:MessageDefinitionGroupReference", XMLFieldDescriptor.ELEMENT_REP,
				1, 1));
		return l;
	}

	/**
	 * Standard collate-fields method
	 * 
	 * @return fields descriptors
	 */
	protected static OrderedXMLFieldDescriptors getRuleDefinitionGroupDescriptors() {
		return RuleDefinitionGroupDescriptorsHolder.DESCRIPTORS_CONTAINER
				.getDescriptors();
	}

	/**
	 * Specialise correct fields descriptor method
	 * 
	 * @return field descriptor
	 */
	@Override
	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getRuleDefinitionGroupDescriptors();
	}

	@Override
	protected SmartReference[] getFieldValuesOfTypeSmartReference() {
		// The result may be null, a single reference or an array, depending on how many references
		// the superclass holds; LazyList hides the difference.
		Object list = super.getFieldValuesOfTypeSmartReference();
		if (_messageDefinitionGroupReference != null) {
			list = LazyList.add(list, _messageDefinitionGroupReference);
		}
		int size = LazyList.size(list);
		if (size == 0) {
			return EMPTY_SMARTREF_ARRAY;
		}
		// If the lazy list is already a SmartReference array, it is returned as it is without
		// copying.
		if (list instanceof SmartReference[]) {
			return (SmartReference[]) list;
		}
		SmartReference[] a = new SmartReference[size];
		for (int i = 0; i < size; i++) {
			a[i] = (SmartReference) LazyList.get(list, i);
		}
		return a;
	}

	// =========================================

	/**
	 * Namespace references gathered from other MDGs
	 */
	private List<NamespaceReference> _extraNamespaceReferences = new ArrayList<>();

	/*
	 * This is the 'ds2' in 'ds2:sequence abc_name'.
	 * 
	 * @see
	 * com.zenvavio.transformer.dad.DefinitionGroup#getEffectiveNamespacePrefix
	 * ()
	 */
	@Override
	public Name getEffectiveNamespacePrefix() {
		return getNamespacePrefix();
	}

	@Override
	public MessageDefinitionGroup getInputMDG() {
		// We assume that the MDG being mapped from is always referenced from
		// the rule set
		if (_messageDefinitionGroupReference == null) {
			return null;
		}
		// This returns null when the reference has not resolved to an object.
		return (MessageDefinitionGroup) _messageDefinitionGroupReference
				.getObject();
	}

	@Override
	public MessageDefinitionGroup getOutputMDG() {
		// Rules map messages within one MDG, so the output MDG is the same as the input MDG.
		return getInputMDG();
	}

	@Override
	protected DefinitionGroup getBaseGroupForConverters() {
		if (_messageDefinitionGroupReference == null) {
			return null;
		}
		return (MessageDefinitionGroup) _messageDefinitionGroupReference
				.getObject();
	}

	@Override
	protected void unbuildDesignTime() {
		// This drops the namespace references copied from the mapped MDG, so a later build starts
		// from an empty list.
		_extraNamespaceReferences.clear();
	}

	@Override
	protected void buildDesignTime1PreChildren() {
		setHasNonPrimitiveContentError(false);
		// Check prefix is SOMETHING, we allow any namespace - we don't know
		// what it is so we cannot check it.
		if (getNamespacePrefix() == null) {
			setHasNonPrimitiveContentError(true);
		}

		// Clear the extra namespace reference list
		_extraNamespaceReferences.clear();
		// The first extra entry names the mapped MDG itself, with its template name as prefix;
		// that MDG's own namespace references follow.
		if (_messageDefinitionGroupReference != null) {
			MessageDefinitionGroup groupA = (MessageDefinitionGroup) _messageDefinitionGroupReference
					.getObject();
			if (groupA != null) {
				// Add prefix of the DG that is being mapped from
				NamespaceReference targetNr = new NamespaceReference();
				targetNr.setGroupReference(_messageDefinitionGroupReference
						.toString(), null);
				// Set prefix to the template name of the DG
				targetNr.setNamespacePrefix(new Name(groupA
						.getTemplateReference().toString()), null);
				_extraNamespaceReferences.add(targetNr);
				// Fill in the namespace reference list.
				for (int i = 0; i < groupA.getNamespaceReferenceCount(); i++) {
					NamespaceReference nr = groupA.getNamespaceReference(i);
					if (nr != null) {
						NamespaceReference newNr = new NamespaceReference();
						newNr.setGroupReference(nr.getGroupReference()
								.toString(), null);
						newNr
								.setNamespacePrefix(nr.getNamespacePrefix(),
										null);
						_extraNamespaceReferences.add(newNr);
					}
				}
			}
		}
	}

	/**
	 * Assemble the error messages of this group
	 * 
	 * @param recursion
	 */
	@Override
	public void reportNonPrimitiveProblems(ErrorReportRecursion recursion) {
		if (getNamespacePrefix() == null) {
			recursion.appendErrorMessage("Must have a namespace prefix");
		}
	}

	/**
	 * Count of own and extra namespace references
	 * 
	 * @return count of namespace references
	 */
	@Override
	public int getEffectiveNamespaceReferenceCount() {
		return getNamespaceReferenceCount() + _extraNamespaceReferences.size();
	}

	/**
	 * Finds the ith namespace reference, own ones first
	 * 
	 * @param i
	 * @return namespace reference
	 */
	@Override
	public NamespaceReference getEffectiveNamespaceReference(int i) {
		// Own references take indices 0 to count-1 and the extra ones follow. For example, with 2
		// own references, index 3 returns extra entry 1.
		if (i < getNamespaceReferenceCount()) {
			return getNamespaceReference(i);
		}
		return _extraNamespaceReferences.get(i
				- getNamespaceReferenceCount());
	}

	public static RuleDefinitionGroup getRuleDefinitionGroupRunTime(
			Project project, String groupName)
			throws ConfigFileStructureException, ConfigFileContentException {
		ConfigObject rdg = project.getRunTimeObject(
				GroupName.RULE_SETS.toString(), groupName);
		// The cast throws ClassCastException if the rule-set lookup returns some other config
		// object.
		return (RuleDefinitionGroup) rdg;
	}

	/**
	 * Canonical config file name of this group
	 */
	@Override
	public String getCanonicalConfigFileName() {
		return ConfigFileNamerUtils
				.getConfigFileNameForGroupPropertiesObject(this,
						GroupName.RULE_DEFINITION_GROUPS);
	}
}
