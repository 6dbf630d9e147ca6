/*
 * Holds the configuration model for a definition group: a description, name, optional namespace
 * prefix and id, plus three ordered child lists of namespace references, default converters and
 * action exception rules. Each list mutator changes the list, attaches the child to this group and
 * fires an insert, delete, change or resequence notification carrying the originator, while each
 * simple setter fires a change notification. XML field descriptors, built once in a holder class,
 * drive decoding and the gathering of nested and simple field values. A design-time build step,
 * run after the children are built, merges converters inherited from a base group with this
 * group's own default converters into an ordered map keyed by business object type name, which the
 * dget methods then read by index or by name. Prefix lookup resolves a prefix to this group, the
 * system group, or a group reached through the effective namespace references.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.GroupPropertiesObject;
import com.zenvavio.transformer.configfiles.GroupReference;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.NodeSpecType;
import com.zenvavio.transformer.dad.smartreferences.BusinessObjectTypeReference;
import com.zenvavio.transformer.dad.smartreferences.ConverterInfoReference;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.util.OrderedMap;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class DefinitionGroup
        extends PropertyValueSet
        implements HasDescription, HasActionExceptions, GroupPropertiesObject
{
	public Description getDescription()
	{
		return _description;
	}

	/**
	 * The old value is read before assignment so the notification carries both old and new values;
	 * every single-valued field passes -1 as the index, while list fields pass the element
	 * position.
	 */
	public void setDescription(Description aValue, ConfigUpdater originator)
	{
		Description existing = getDescription();
		_description = aValue;
		fireChangedNotification("Description", -1, existing, aValue, originator);
	}

	public NamespaceReference getNamespaceReference(int index)
	{
		return _namespaceReference.get(index);
	}

	public int getNamespaceReferenceCount()
	{
		return _namespaceReference.size();
	}

	public int indexOfNamespaceReference(NamespaceReference aValue)
	{
		return _namespaceReference.indexOf(aValue);
	}

	/**
	 * A null is rejected before any change, so the list is left untouched. The order is append,
	 * attach to this group, set child state, then notify. The reported index is count minus one,
	 * computed after the append, so it is the new element's position.
	 */
	public void addNamespaceReference(NamespaceReference aValue, ConfigUpdater originator)
	{
		if (aValue == null)
			throw new IllegalArgumentException("Cannot add a null value to a list");
		_namespaceReference.add(aValue);
		aValue.setContainingObject(this, "NamespaceReference");
		setChildState(aValue);
		fireInsertedNotification("NamespaceReference", getNamespaceReferenceCount() - 1, aValue, originator);
	}

	/**
	 * List.add throws IndexOutOfBoundsException for an index below zero or above the size, and it
	 * does so before the child is attached or any notification is sent.
	 */
	public void addNamespaceReference(int index, NamespaceReference aValue, ConfigUpdater originator)
	{
		if (aValue == null)
			throw new IllegalArgumentException("Cannot add a null value to a list");
		_namespaceReference.add(index, aValue);
		aValue.setContainingObject(this, "NamespaceReference");
		setChildState(aValue);
		fireInsertedNotification("NamespaceReference", index, aValue, originator);
	}

	/**
	 * get throws for an out-of-range index before anything changes. The old element is finished
	 * before it leaves the list, and the delete notification reports the index it held.
	 */
	public void removeNamespaceReference(int index, ConfigUpdater originator)
	{
		NamespaceReference existing = getNamespaceReference(index);
		if (existing != null)
			existing.finished();
		_namespaceReference.remove(index);
		if (existing != null)
			fireDeletedNotification("NamespaceReference", index, existing, originator);
	}

	/**
	 * indexOf compares with equals, so only the first matching element is removed; an absent
	 * target throws rather than being ignored.
	 */
	public void removeNamespaceReference(NamespaceReference target, ConfigUpdater originator)
	{
		int index = _namespaceReference.indexOf(target);
		if (index == -1)
			throw new IllegalArgumentException("target object not present");
		removeNamespaceReference(index, originator);
	}

	/**
	 * The replaced element is finished, and the new one is attached before the change
	 * notification, which carries both the old and the new element at the same index.
	 */
	public void setNamespaceReference(int index, NamespaceReference aValue, ConfigUpdater originator)
	{
		if (aValue == null)
			throw new IllegalArgumentException("Cannot set a null value in a list");
		NamespaceReference existing = getNamespaceReference(index);
		if (existing != null)
			existing.finished();
		_namespaceReference.set(index, aValue);
		aValue.setContainingObject(this, "NamespaceReference");
		setChildState(aValue);
		fireChangedNotification("NamespaceReference", index, existing, aValue, originator);
	}

	/**
	 * newValue is checked before the lookup, so a null is rejected even when oldValue is absent;
	 * finishing and notification happen in setNamespaceReference.
	 */
	public void replaceNamespaceReference(NamespaceReference oldValue, NamespaceReference newValue, ConfigUpdater originator)
	{
		if (newValue == null)
			throw new IllegalArgumentException("Cannot replace a value in a list with null");
		int index = _namespaceReference.indexOf(oldValue);
		if (index == -1)
			throw new IllegalArgumentException("target object not present");
		setNamespaceReference(index, newValue, originator);
	}

	/**
	 * newIndex is applied to the list after removal. For example, with [A, B, C], resequence(0, 2)
	 * removes A to give [B, C], then inserts at 2 to give [B, C, A]. The element is neither
	 * finished nor re-attached, and the same element is passed as both the old and the new value.
	 */
	public void resequenceNamespaceReference(int oldIndex, int newIndex, ConfigUpdater originator)
	{
		NamespaceReference oldValue = _namespaceReference.remove(oldIndex);
		_namespaceReference.add(newIndex, oldValue);
		fireResequencedNotification("NamespaceReference", oldIndex, oldValue, newIndex, oldValue, originator);
	}

	public DefaultConverter getDefaultConverter(int index)
	{
		return _defaultConverter.get(index);
	}

	public int getDefaultConverterCount()
	{
		return _defaultConverter.size();
	}

	public int indexOfDefaultConverter(DefaultConverter aValue)
	{
		return _defaultConverter.indexOf(aValue);
	}

	/**
	 * Same add, attach, set-state, notify sequence as the namespace reference list, under the
	 * property name "DefaultConverter".
	 */
	public void addDefaultConverter(DefaultConverter aValue, ConfigUpdater originator)
	{
		if (aValue == null)
			throw new IllegalArgumentException("Cannot add a null value to a list");
		_defaultConverter.add(aValue);
		aValue.setContainingObject(this, "DefaultConverter");
		setChildState(aValue);
		fireInsertedNotification("DefaultConverter", getDefaultConverterCount() - 1, aValue, originator);
	}

	public void addDefaultConverter(int index, DefaultConverter aValue, ConfigUpdater originator)
	{
		if (aValue == null)
			throw new IllegalArgumentException("Cannot add a null value to a list");
		_defaultConverter.add(index, aValue);
		aValue.setContainingObject(this, "DefaultConverter");
		setChildState(aValue);
		fireInsertedNotification("DefaultConverter", index, aValue, originator);
	}

	/**
	 * Same finish-then-remove order as removeNamespaceReference.
	 */
	public void removeDefaultConverter(int index, ConfigUpdater originator)
	{
		DefaultConverter existing = getDefaultConverter(index);
		if (existing != null)
			existing.finished();
		_defaultConverter.remove(index);
		if (existing != null)
			fireDeletedNotification("DefaultConverter", index, existing, originator);
	}

	public void removeDefaultConverter(DefaultConverter target, ConfigUpdater originator)
	{
		int index = _defaultConverter.indexOf(target);
		if (index == -1)
			throw new IllegalArgumentException("target object not present");
		removeDefaultConverter(index, originator);
	}

	public void setDefaultConverter(int index, DefaultConverter aValue, ConfigUpdater originator)
	{
		if (aValue == null)
			throw new IllegalArgumentException("Cannot set a null value in a list");
		DefaultConverter existing = getDefaultConverter(index);
		if (existing != null)
			existing.finished();
		_defaultConverter.set(index, aValue);
		aValue.setContainingObject(this, "DefaultConverter");
		setChildState(aValue);
		fireChangedNotification("DefaultConverter", index, existing, aValue, originator);
	}

	public void replaceDefaultConverter(DefaultConverter oldValue, DefaultConverter newValue, ConfigUpdater originator)
	{
		if (newValue == null)
			throw new IllegalArgumentException("Cannot replace a value in a list with null");
		int index = _defaultConverter.indexOf(oldValue);
		if (index == -1)
			throw new IllegalArgumentException("target object not present");
		setDefaultConverter(index, newValue, originator);
	}

	public void resequenceDefaultConverter(int oldIndex, int newIndex, ConfigUpdater originator)
	{
		DefaultConverter oldValue = _defaultConverter.remove(oldIndex);
		_defaultConverter.add(newIndex, oldValue);
		fireResequencedNotification("DefaultConverter", oldIndex, oldValue, newIndex, oldValue, originator);
	}

	/**
	 * Matches on the string form of each converter's business object type reference. A null type
	 * gives false, and converters with no reference are skipped, so for example a type of "X"
	 * matches only a converter whose reference prints as "X".
	 */
	public boolean containsDefaultConverterOfType(String type)
	{
		if (type != null)
			for (int i = 0; i < _defaultConverter.size(); i++)
			{
				BusinessObjectTypeReference botr = _defaultConverter.get(i).getBotReference();
				if (botr != null && type.equals(botr.toString()))
					return true;
			}
		return false;
	}

	public ActionExceptionRule getActionExceptionRule(int index)
	{
		return _actionExceptionRule.get(index);
	}

	public int getActionExceptionRuleCount()
	{
		return _actionExceptionRule.size();
	}

	public int indexOfActionExceptionRule(ActionExceptionRule aValue)
	{
		return _actionExceptionRule.indexOf(aValue);
	}

	/**
	 * Same list pattern again for action exception rules, under the property name
	 * "ActionExceptionRule".
	 */
	public void addActionExceptionRule(ActionExceptionRule aValue, ConfigUpdater originator)
	{
		if (aValue == null)
			throw new IllegalArgumentException("Cannot add a null value to a list");
		_actionExceptionRule.add(aValue);
		aValue.setContainingObject(this, "ActionExceptionRule");
		setChildState(aValue);
		fireInsertedNotification("ActionExceptionRule", getActionExceptionRuleCount() - 1, aValue, originator);
	}

	@Override
	public void addActionExceptionRule(int index, ActionExceptionRule aValue, ConfigUpdater originator)
	{
		if (aValue == null)
			throw new IllegalArgumentException("Cannot add a null value to a list");
		_actionExceptionRule.add(index, aValue);
		aValue.setContainingObject(this, "ActionExceptionRule");
		setChildState(aValue);
		fireInsertedNotification("ActionExceptionRule", index, aValue, originator);
	}

	/**
	 * Same finish-then-remove order as removeNamespaceReference.
	 */
	public void removeActionExceptionRule(int index, ConfigUpdater originator)
	{
		ActionExceptionRule existing = getActionExceptionRule(index);
		if (existing != null)
			existing.finished();
		_actionExceptionRule.remove(index);
		if (existing != null)
			fireDeletedNotification("ActionExceptionRule", index, existing, originator);
	}

	public void removeActionExceptionRule(ActionExceptionRule target, ConfigUpdater originator)
	{
		int index = _actionExceptionRule.indexOf(target);
		if (index == -1)
			throw new IllegalArgumentException("target object not present");
		removeActionExceptionRule(index, originator);
	}

	public void setActionExceptionRule(int index, ActionExceptionRule aValue, ConfigUpdater originator)
	{
		if (aValue == null)
			throw new IllegalArgumentException("Cannot set a null value in a list");
		ActionExceptionRule existing = getActionExceptionRule(index);
		if (existing != null)
			existing.finished();
		_actionExceptionRule.set(index, aValue);
		aValue.setContainingObject(this, "ActionExceptionRule");
		setChildState(aValue);
		fireChangedNotification("ActionExceptionRule", index, existing, aValue, originator);
	}

	public void replaceActionExceptionRule(ActionExceptionRule oldValue, ActionExceptionRule newValue, ConfigUpdater originator)
	{
		if (newValue == null)
			throw new IllegalArgumentException("Cannot replace a value in a list with null");
		int index = _actionExceptionRule.indexOf(oldValue);
		if (index == -1)
			throw new IllegalArgumentException("target object not present");
		setActionExceptionRule(index, newValue, originator);
	}

	/**
	 * Same remove-then-insert semantics as resequenceNamespaceReference.
	 */
	public void resequenceActionExceptionRule(int oldIndex, int newIndex, ConfigUpdater originator)
	{
		ActionExceptionRule oldValue = _actionExceptionRule.remove(oldIndex);
		_actionExceptionRule.add(newIndex, oldValue);
		fireResequencedNotification("ActionExceptionRule", oldIndex, oldValue, newIndex, oldValue, originator);
	}

	public Name getName()
	{
		return _name;
	}

	/**
	 * The property names passed to notifications match the descriptor field names: lower-case
	 * "name", "namespacePrefix" and "id" for attributes, and capitalised names for elements.
	 */
	public void setName(Name aValue, ConfigUpdater originator)
	{
		Name existing = getName();
		_name = aValue;
		fireChangedNotification("name", -1, existing, aValue, originator);
	}

	/** This is the declared namespace prefix, which may be null. Use getEffectiveNamespacePrefix() to determine the
	 * effective prefix.
	 */
	public Name getNamespacePrefix()
	{
		return _namespacePrefix;
	}

	public void setNamespacePrefix(Name aValue, ConfigUpdater originator)
	{
		Name existing = getNamespacePrefix();
		_namespacePrefix = aValue;
		fireChangedNotification("namespacePrefix", -1, existing, aValue, originator);
	}

	/**
	 * The id is a plain String rather than a ValidatedValue, so getFieldValuesOfTypeSimple does
	 * not include it.
	 */
	public String getId()
	{
		return _id;
	}

	public void setId(String aValue, ConfigUpdater originator)
	{
		String existing = getId();
		_id = aValue;
		fireChangedNotification("id", -1, existing, aValue, originator);
	}

	/**
	 * The superclass is reset first. The lists start empty rather than null, so count, index and
	 * design-time methods work on a group that has not been decoded.
	 */
	@Override
	public void init()
	{
		super.init();
		this._description = null;
		this._namespaceReference = new ArrayList<>();
		this._defaultConverter = new ArrayList<>();
		this._actionExceptionRule = new ArrayList<>();
		this._name = null;
		this._namespacePrefix = null;
		this._id = null;
	}

	/**
	 * After the superclass finishes, only this class's own descriptors, starting at their local
	 * offset, are passed to endConstruction, so inherited fields are not processed twice.
	 */
	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
	{
		super.endConstructionImpl(decoder, parent);
		ConfigObject.endConstruction(DefinitionGroupDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), DefinitionGroupDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
	}

	/**
	 * The container is created when the holder class is first used, and it combines the
	 * PropertyValueSet descriptors with this class's own.
	 */
	private static class DefinitionGroupDescriptorsHolder
	{
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(DefinitionGroup.class, PropertyValueSet.getPropertyValueSetDescriptors(), makeDefinitionGroupDescriptors(), null);
	}

	/**
	 * Each descriptor pairs a field name with its XML type and an element or attribute
	 * representation. The trailing two numbers give the allowed count: name is 1,1; description,
	 * namespacePrefix and id are 0,1; the three lists are 0,-1. The order here is the order in the
	 * returned collection.
	 */
	private static Collection<XMLFieldDescriptor> makeDefinitionGroupDescriptors()
	{
		List<XMLFieldDescriptor> l = new ArrayList<>();
		l.add(new XMLFieldDescriptor("Description", "tmd:Description", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
		l.add(new XMLFieldDescriptor("NamespaceReference", "tmd:NamespaceReference", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
		l.add(new XMLFieldDescriptor("DefaultConverter", "tmd:DefaultConverter", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
		l.add(new XMLFieldDescriptor("ActionExceptionRule", "tmd:ActionExceptionRule", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
		l.add(new XMLFieldDescriptor("name", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
		l.add(new XMLFieldDescriptor("namespacePrefix", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
		l.add(new XMLFieldDescriptor("id", "xs:NCName", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
		return l;
	}

	protected static OrderedXMLFieldDescriptors getDefinitionGroupDescriptors()
	{
		return DefinitionGroupDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	/**
	 * Every instance returns the same ordered descriptor set from the shared holder.
	 */
	@Override
	protected OrderedXMLFieldDescriptors getDescriptors()
	{
		return getDefinitionGroupDescriptors();
	}

	/**
	 * Values from the superclass come first, then the non-empty lists in the order namespace
	 * references, default converters, action exception rules. With nothing gathered, the shared
	 * empty array is returned. A result that is already a ConfigObject array is returned as is;
	 * otherwise each item is copied into a new array.
	 */
	protected ConfigObject[] getFieldValuesOfTypeNested()
	{
		Object list = super.getFieldValuesOfTypeNested();
		if (_namespaceReference.size() > 0)
		{
			list = LazyList.add(list, _namespaceReference);
		}
		if (_defaultConverter.size() > 0)
		{
			list = LazyList.add(list, _defaultConverter);
		}
		if (_actionExceptionRule.size() > 0)
		{
			list = LazyList.add(list, _actionExceptionRule);
		}
		int size = LazyList.size(list);
		if (size == 0)
			return EMPTY_NESTEDOBJ_ARRAY;
		if (list instanceof ConfigObject[])
			return (ConfigObject[]) list;
		ConfigObject[] a = new ConfigObject[size];
		for (int i = 0; i < size; i++)
			a[i] = (ConfigObject) LazyList.get(list, i);
		return a;
	}

	/**
	 * Only non-null description, name and namespacePrefix are appended after the superclass
	 * values; the empty and array cases are handled as in getFieldValuesOfTypeNested.
	 */
	protected ValidatedValue[] getFieldValuesOfTypeSimple()
	{
		Object list = super.getFieldValuesOfTypeSimple();
		if (_description != null)
		{
			list = LazyList.add(list, _description);
		}
		if (_name != null)
		{
			list = LazyList.add(list, _name);
		}
		if (_namespacePrefix != null)
		{
			list = LazyList.add(list, _namespacePrefix);
		}
		int size = LazyList.size(list);
		if (size == 0)
			return EMPTY_SIMPLE_ARRAY;
		if (list instanceof ValidatedValue[])
			return (ValidatedValue[]) list;
		ValidatedValue[] a = new ValidatedValue[size];
		for (int i = 0; i < size; i++)
			a[i] = (ValidatedValue) LazyList.get(list, i);
		return a;
	}

	private Description _description;
	/**
	 * The add and set methods reject null, so elements placed through them are never null.
	 */
	private List<NamespaceReference> _namespaceReference;
	private List<DefaultConverter> _defaultConverter;
	private List<ActionExceptionRule> _actionExceptionRule;
	private Name _name;
	private Name _namespacePrefix;
	private String _id;

	/**
	 * Resolves to the effective namespace prefix of this group.
	 */
	public abstract Name getEffectiveNamespacePrefix();

	//Groups other than GLOBAL always reference to this group

	private final DefinitionGroupReference d_systemDG = new DefinitionGroupReference(this, GroupName.GLOBAL.toString());

	/**
	 * Returns the unqualified message definition group for this namespace. If this group has no such MDG, <code>null</code> is returned.
	 * <p>
	 * Handles input/output swap-roles as per the passed node spec type.
	 */
	public final MessageDefinitionGroup getUnqualifiedMDG(NodeSpecType nsType)
	{
		// nsType must be non-null. A node spec code other than the three handled here throws
		// IllegalStateException. TEMP_VAR compares the two groups by identity, not equals.
		switch (nsType.asInt())
		{
			case NodeSpecType.FROM_DATA: return getInputMDG();
			case NodeSpecType.TO_DATA: return getOutputMDG();
			case NodeSpecType.TEMP_VAR: return getInputMDG() == getOutputMDG() ? getInputMDG() : null; //gives null if defined as swapped
			default: throw new IllegalStateException("Unexpected NodeSpecType: " + nsType);
		}
	}

	/**
	 * Returns the unqualified message definition group for this namespace, for the given object. If there is no such MDG,
	 * <code>null</code> is returned.
	 * <p>
	 * Handles input/output swap-roles as per the nature of the passed object.
	 */
	public final MessageDefinitionGroup getUnqualifiedMDG(ConfigObject co)
	{
		// Only the exact XML name "InputDefinition" selects the input group. Any other name,
		// including null, selects the output group, because equals is called on the literal.
		String xmlName = co.getXmlConfigName();
		if ("InputDefinition".equals(xmlName))
			return getUnqualifiedMDG(NodeSpecType.FROM_DATA_TYPE);
		else //any output-like element
			return getUnqualifiedMDG(NodeSpecType.TO_DATA_TYPE);
	}

	public abstract MessageDefinitionGroup getInputMDG();

	public abstract MessageDefinitionGroup getOutputMDG();

	protected boolean affectsReferenceResolution()
	{
		return true;
	}

	/**
	 * Reads this group's own declared references, not the effective ones. It uses each prefix's
	 * local name, collapses duplicate names, and returns a new set on every call.
	 */
	public Set<String> getPrefixNamespaceReferences()
	{
		Set<String> references = new HashSet<>();
		_namespaceReference.forEach((reference) ->
		{
			if (reference.getNamespacePrefix() != null)
			{
				references.add(reference.getNamespacePrefix().getLocalName());
			}
		});
		return references;
	}

	private DefinitionGroupReference d_selfReference;

	/**
	 * Created on first use under the instance lock, so concurrent callers get one shared instance.
	 * unbuildDesignTime and buildDesignTime1PostChildren clear it, so the next call rebuilds it
	 * with the current qualified name.
	 */
	public synchronized DefinitionGroupReference getSelfReference()
	{
		if (d_selfReference == null)
		{
			d_selfReference = new DefinitionGroupReference(this, DefinitionGroupReference.getQualifiedName(this));
		}
		return d_selfReference;
	}

	/**
	 * The comparison ignores case, so "inbuiltjson" and "GLOBAL" spellings are both reserved. A
	 * null name throws NullPointerException.
	 */
	public static boolean isReservedName(String name)
	{
		return name.equalsIgnoreCase(GroupName.GLOBAL.toString()) || name.equalsIgnoreCase(W3C_SCHEMA_MDG_NAME) || name.equalsIgnoreCase(INBUILT_XML_MDG)
				|| name.equalsIgnoreCase(INBUILT_JSON_MDG);
	}

	/**
	 * In-built MDG 'W3C_SchemaForSchemas' name.
	 */
	public static final String W3C_SCHEMA_MDG_NAME = "W3C_SchemaForSchemas";

	/**
	 * In-built MDG 'InbuiltXml' name.
	 */
	public static final String INBUILT_XML_MDG = "InbuiltXml";

	/**
	 * In-built MDG 'InbuiltJson' name.
	 */
	public static final String INBUILT_JSON_MDG = "InbuiltJson";

	/**
	 * Stays null until makeActionExceptionSet runs, which buildDesignTime1PreChildren does.
	 */
	private ActionExceptionSet d_AERSet;

	/**
	 * Returns null when the object's group properties object is not a DefinitionGroup.
	 */
	public static DefinitionGroup getGroupForObject(ConfigObject co)
	{
		ConfigObject group = GroupReference.getGroupPropertiesForObject(co);
		return group instanceof DefinitionGroup ? (DefinitionGroup) group : null;
	}

	//--------- Design time profile ----------------


	protected abstract DefinitionGroup getBaseGroupForConverters();

	// Action exception scenarios that apply to definition groups
	private final int[] d_applicableScenarios = new int[] {0, 1, 2, 3, 4, 6, 7, 8, 9, 11, 12};

	/**
	 * Replaces any previous set. buildDesignTime1PreChildren passes null defaults.
	 */
	void makeActionExceptionSet(ActionExceptionSet defaults)
	{
		d_AERSet = ActionExceptionSet.getActionExceptionSet(this, defaults);
	}

	public ActionExceptionSet getActionExceptionSet()
	{
		return d_AERSet;
	}

	/**
	 * Returns the field's own array, not a copy.
	 */
	public int[] getApplicableAERScenarios()
	{
		return d_applicableScenarios;
	}

	/**
	 * Runs before the children are built. It creates the action exception set and registers the
	 * system group reference through setReferenceState.
	 */
	protected void buildDesignTime1PreChildren()
	{
		makeActionExceptionSet(null);
		setReferenceState(d_systemDG);
	}

	/**
	 * After this runs, the dget methods that index d_Converters directly throw
	 * NullPointerException until the next build; only dgetConverterInvocation(String) checks for a
	 * null map.
	 */
	protected void unbuildDesignTime()
	{
		d_selfReference = null;
		d_Converters = null;
	}

	/**
	 * Example: the base group maps X to converter cX and Y to cY, and this group declares
	 * converters for Y (cY2) and Z (cZ). The result is X inherited (no local reference, base cX,
	 * the base group's invocation), Y overridden (local cY2, invoking this group's converter), and
	 * Z local (cZ), in that order. Entries with no effective converter are then dropped.
	 */
	protected void buildDesignTime1PostChildren()
	{
		d_selfReference = null; // Force reinitialising the reference

		// This first map covers only this group's own converters. It is the result when there is
		// no base group and is replaced when there is one.
		int dcCount = getDefaultConverterCount();
		d_Converters = new OrderedMap();
		for (int i=0; i<dcCount; i++)
		{
			DefaultConverter dc = getDefaultConverter(i);
			dc.makePropertySet((DefaultConverter) null);
			ConverterPropertiesEntry conProp = new ConverterPropertiesEntry(dc.getConverterReference(), null, dc);
			d_Converters.put(dc.getBotReference().toString(), conProp);
		}

		// Inheritance uses the base group's map as already built. If that map is still null,
		// nothing is inherited and only local converters are entered.
		if (getBaseGroupForConverters() != null)
		{
			OrderedMap baseConverters = getBaseGroupForConverters().d_Converters;
			OrderedMap tempMap = new OrderedMap();

			if (baseConverters != null)
			{
				for (int i=0;i<baseConverters.size(); i++)
				{
					ConverterPropertiesEntry baseCPE = (ConverterPropertiesEntry)baseConverters.get(i);
					String botName = baseConverters.getKeyAt(i);
					// The inherited entry takes the base entry's effective converter as its base
					// reference, so chains flatten. For example, a converter cX inherited by the
					// parent becomes the parent's effective converter and then the child's base
					// reference.
					ConverterPropertiesEntry inheritedCPE = new ConverterPropertiesEntry(null,
							baseCPE.getEffectiveConverter(), baseCPE.getConverterInvocation());

					// Inherited entry carrying the base group's effective converter and converter invocation.
					tempMap.put(botName, inheritedCPE);
				}
			}
			// Inherited keys keep their base order; converters new to this group are appended
			// after them.
			for (int i=0; i < getDefaultConverterCount(); i++)
			{
				DefaultConverter dc = getDefaultConverter(i);
				ConverterPropertiesEntry tempMDGCPE = (ConverterPropertiesEntry)tempMap.get(dc.getBotReference().toString());
				if (tempMDGCPE == null)
				{
					// Construct a new CPE for converters defined only on this group
					dc.makePropertySet((DefaultConverter) null);
					ConverterPropertiesEntry thisMDGCPE = new ConverterPropertiesEntry(dc.getConverterReference(), null, dc);
					// No base converter reference
					tempMap.put(dc.getBotReference().toString(), thisMDGCPE);
				}
				else
				{
					// Overriding an inherited converter: add the corresponding reference as the new actual converter
					tempMDGCPE.setLocalConverterRef(dc.getConverterReference());

					// Next point to the DC of this group
					dc.makePropertySet(tempMDGCPE.getConverterInvocation());
					tempMDGCPE.setConverterInvocation(dc);
					// Effective converter will automatically point to the override -- i.e. the actual DC
				}
			}

			d_Converters = tempMap;
		}

		// Drops entries whose local and base references are both null, such as a local converter
		// with no converter reference and nothing inherited.
		removeNullConverterEntries();

		// Now flag name duplication

		int nsrCount = getNamespaceReferenceCount();
		// The first reference with a given prefix is not flagged; every later one with the same
		// prefix is. For example, prefixes a, b, a give false, false, true. A reference without a
		// prefix is skipped.
		Set<String> nameSet = new HashSet<>(nsrCount);
		for (int i = 0; i < nsrCount; i++)
		{
			NamespaceReference nsr = getNamespaceReference(i);
			if (nsr.getNamespacePrefix() == null)
				continue;
			// The key is the prefix's toString, whereas getPrefixNamespaceReferences uses the
			// local name. References without a prefix keep whatever duplicate flag they already
			// had.
			String key = nsr.getNamespacePrefix().toString();
			nsr.setNameIsDuplicate( ! nameSet.add(key) );
		}
	}

	/**
	 * Keys are gathered first and removed afterwards, because removing during the indexed loop
	 * would shift later entries and skip some.
	 */
	private void removeNullConverterEntries()
	{
		List<String> keysToRemove = new ArrayList<>();
		for (int i = 0; i < d_Converters.size(); i++)
		{
			ConverterPropertiesEntry checking = (ConverterPropertiesEntry) d_Converters.get(i);
			if (checking.getEffectiveConverter() == null)
				keysToRemove.add(d_Converters.getKeyAt(i));
		}
		for (String key : keysToRemove)
			d_Converters.remove(key);
	}

	/**
	 * There is one entry per business object type key. The local reference takes precedence over
	 * the inherited one, and the invocation is the DefaultConverter that applies.
	 */
	static private class ConverterPropertiesEntry
	{
		private ConverterInfoReference _localConverterRef; //what is declared/specified as the converter of this group
		private ConverterInfoReference _baseConverterRef; //what is inherited from the base group
		private DefaultConverter _converterInvocation;

		ConverterPropertiesEntry(ConverterInfoReference act, ConverterInfoReference def, DefaultConverter converterInvocation)
		{
			_localConverterRef = act;
			_baseConverterRef = def;
			_converterInvocation = converterInvocation;
		}

		public void setLocalConverterRef(ConverterInfoReference localConverterRef)
		{
			_localConverterRef = localConverterRef;
		}

		public void setBaseConverterRef(ConverterInfoReference baseConverterRef)
		{
			_baseConverterRef = baseConverterRef;
		}

		public void setConverterInvocation(DefaultConverter converterInvocation)
		{
			_converterInvocation = converterInvocation;
		}

		/**
		 * For example, local null and base cX give cX, while local cY2 and base cY give cY2; both
		 * null gives null.
		 */
		public ConverterInfoReference getEffectiveConverter()
		{
			ConverterInfoReference temp = getLocalConverterRef();
			if (temp != null)
				return temp;
			return getBaseConverterRef();
		}



		public ConverterInfoReference getLocalConverterRef()
		{
			return _localConverterRef;
		}

		public ConverterInfoReference getBaseConverterRef()
		{
			return _baseConverterRef;
		}

		public DefaultConverter getConverterInvocation()
		{
			return _converterInvocation;
		}
	}


	/**
	 * This map is null until buildDesignTime1PostChildren runs. Keys are business object type
	 * reference strings, and the values are ConverterPropertiesEntry objects.
	 */
	private OrderedMap d_Converters;

	/**
	 * If this group has an actual converter (real, not inherited), returns that converter reference  else <code>null</code>.
	 */
	public ConverterInfoReference dgetActualConverter(int index)
	{
		// Indexes follow the map order built at design time: inherited keys first in base order,
		// then keys new to this group. An override keeps the inherited key's position.
		return ((ConverterPropertiesEntry)d_Converters.get(index)).getLocalConverterRef();
	}

	/**
	 * Returns the effective converter (actual or default) whether applied on this group or inherited from a base group, else <code>null</code>.
	 */
	public ConverterInfoReference dgetEffectiveConverter(int index)
	{
		return ((ConverterPropertiesEntry)d_Converters.get(index)).getEffectiveConverter();
	}

	/**
	* Gets the converter ref inherited from the base group
	* @see #getDefaultConverter(int)
	**/

	public ConverterInfoReference dgetDefaultConverter(int index)
	{
		// Returns null for entries defined only on this group, since those carry no base
		// reference.
		return ((ConverterPropertiesEntry)d_Converters.get(index)).getBaseConverterRef();
	}

	/**
	 * Returns the number of converters defined at this group or inherited by this group from its base group
	 */
	public int dgetConverterCount()
	{
		// The count taken after entries with no effective converter have been removed.
		return d_Converters.size();
	}

	/**
	 * Returns the effective converter, if there is any, else null.
	 */
	public ConverterInfoReference dgetEffectiveConverter(String botName)
	{
		// Returns null when no entry exists for that business object type name.
		ConverterPropertiesEntry cpe = (ConverterPropertiesEntry)d_Converters.get(botName);
		if (cpe == null)
			return null;
		return cpe.getEffectiveConverter();
	}

	/**
	*
	* Returns a DefaultConverter object whose effective converter is that invoked
	**/
	public DefaultConverter dgetConverterInvocation(String botName)
	{
		// A null map, before the first build or after unbuildDesignTime, gives null here instead
		// of throwing.
		if (d_Converters == null)
			return null;
		else
		{
			ConverterPropertiesEntry cpe = (ConverterPropertiesEntry)d_Converters.get(botName);
			if (cpe == null)
				return null;
			return cpe.getConverterInvocation();
		}
	}

	public DefaultConverter dgetConverterInvocation(int index)
	{
		return ((ConverterPropertiesEntry)d_Converters.get(index)).getConverterInvocation();
	}

	/**
	 * True only when the applied converter belongs to this group, meaning it was declared or
	 * overridden here. Purely inherited entries point at the base group's converter, so they give
	 * false.
	 */
	public boolean dHasConverterOnThisGroup(String botName)
	{
		Object temp = d_Converters.get(botName);
		if (temp != null)
		{
			DefaultConverter dc = ((ConverterPropertiesEntry)temp).getConverterInvocation();
			return dc != null && dc.getContainingObject() == this;
		}else
			return false;
	}

	/**
	* Returns the index of the converter entry for the given business object type name.
	**/
	public int dgetConverterIndex(String botName)
	{
		return d_Converters.getIndexOfKey(botName);
	}

	@Override
	public abstract int getEffectiveNamespaceReferenceCount();

	public abstract NamespaceReference getEffectiveNamespaceReference(int i);

	@Override
	public Name getNamespacePrefixForSelf()
	{
		return getEffectiveNamespacePrefix();
	}

	@Override
	public DefinitionGroup getGroupForPrefix(String namespacePrefix)
	{
		// A null prefix, or one equal to this group's effective prefix, returns this group; that
		// check runs before the "sys" case. Otherwise the first effective reference whose prefix
		// matches supplies the group. For example, with references a and b, "b" resolves through
		// b, while "c" gives null.
		Name myOwnPrefix = getEffectiveNamespacePrefix();
		if (namespacePrefix != null && (myOwnPrefix == null || !myOwnPrefix.strequals(namespacePrefix)))
		{
			DefinitionGroupReference dgref = null;
			if (!namespacePrefix.equals("sys")) // "sys" refers to the system (GLOBAL) group
			{
				int refCount = getEffectiveNamespaceReferenceCount();
				for(int i=0; i<refCount; i++)
				{
					NamespaceReference ref = getEffectiveNamespaceReference(i);
					if (ref.getNamespacePrefix() != null && ref.getNamespacePrefix().strequals(namespacePrefix))
					{
						dgref = ref.getGroupReference();
						break;
					}
				}
			}else{
				dgref = d_systemDG;
			}
			// The reference is resolved through getObject, and its result is cast to
			// DefinitionGroup.
			return dgref == null ? null : (DefinitionGroup)dgref.getObject();
		}else{
			return this;
		}
	}

	/**
	 * Keeps the namespace prefix in step with the name when it matched the old name
	 */
	@Override
	public boolean alignFieldsWithFileNameAndLocation(ConfigUpdater originator)
	{
		// The old name is captured before the superclass may change the name, which must be
		// non-null here. For example, with name and prefix both "Orders" renamed to "Sales", the
		// prefix becomes "Sales"; a prefix of "ord" is left alone. The new prefix goes through
		// setNamespacePrefix, so a change notification fires.
		String oldName = _name.toString();
		boolean changed = super.alignFieldsWithFileNameAndLocation(originator);
		if (changed && _namespacePrefix != null && _namespacePrefix.strequals(oldName))
			setNamespacePrefix(new Name(_name.toString()), originator);
		return changed;
	}
}
