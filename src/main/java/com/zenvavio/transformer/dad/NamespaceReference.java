/*
 * Config object that binds a namespace prefix to a definition group reference, with both values
 * serialized as XML attributes through a descriptor container built on first use. Each setter
 * swaps the stored value and fires a change notification that names the field; the group setter
 * also releases the old reference and recomputes reference state. At design time the prefix is
 * marked unusable when it clashes with a reserved prefix, and setNameIsDuplicate flags it under a
 * separate key; both marks need a non-null prefix. The field-value getters append this class's
 * values to whatever the superclass reports.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupNamespaceReference;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NamespaceReference extends ConfigObject
	implements GroupNamespaceReference
{
	private Name _namespacePrefix;

	public Name getNamespacePrefix()
	{
		return _namespacePrefix;
	}

	public void setNamespacePrefix(Name aValue,
		ConfigUpdater originator)
	{
		Name existing = getNamespacePrefix();

		_namespacePrefix = aValue;

		fireChangedNotification("namespacePrefix", -1, existing, aValue,
				originator);
	}

	private DefinitionGroupReference _groupReference;

	/**
	 * Part of the required GroupNamespaceReference interface
	 */
	public DefinitionGroupReference getGroupReference()
	{
		return _groupReference;
	}

	/**
	 * Requires the new reference to already belong to this object. The old reference is finished
	 * before it is replaced, and reference state is recomputed from the new value, so passing null
	 * clears both.
	 */
	public void setGroupReference(DefinitionGroupReference aValue,
		ConfigUpdater originator)
	{
		assert aValue == null || aValue.getContainingObject() == this;

		DefinitionGroupReference existing = getGroupReference();

		if (existing != null)
		{
			existing.finished();
		}

		_groupReference = aValue;

		setReferenceState(aValue);

		fireChangedNotification("group", -1, existing, aValue, originator);
	}

	/**
	 * Builds a reference owned by this object, which satisfies the ownership assertion in the
	 * other overload; a null name clears the group.
	 */
	public void setGroupReference(String aName, ConfigUpdater originator)
	{
		DefinitionGroupReference ref = null;
		if (aName != null)
		{
			ref = new DefinitionGroupReference(this, aName);
		}

		setGroupReference(ref, originator);
	}

	public void init()
	{
		_namespacePrefix = null;
		_groupReference = null;
	}

	/**
	 * The superclass finishes its inherited fields first; then this class's own descriptors are
	 * applied, starting at their local offset.
	 */
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
		throws ConfigFileStructureException
	{
		super.endConstructionImpl(decoder, parent);

		ConfigObject.endConstruction
			(NamespaceReferenceDescriptorsHolder.DESCRIPTORS_CONTAINER
				.getLocalDescriptors(),
			NamespaceReferenceDescriptorsHolder.DESCRIPTORS_CONTAINER
				.getLocalDescriptorsOffset(),
			false, this);
	}

	/**
	 * Holder idiom: the container is built on first access to this nested class, not when
	 * NamespaceReference is loaded; the null parent means there are no inherited descriptors.
	 */
	private static class NamespaceReferenceDescriptorsHolder
	{
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
			new DescriptorsContainer(NamespaceReference.class, null,
				makeNamespaceReferenceDescriptors(), null);
	}

	private static Collection<XMLFieldDescriptor> makeNamespaceReferenceDescriptors()
	{
		List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
		l
			.add(new XMLFieldDescriptor("namespacePrefix", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
		l.add(new XMLFieldDescriptor("group", "tmd:DefinitionGroupReference",
			XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
		return l;
	}

	protected static OrderedXMLFieldDescriptors getNamespaceReferenceDescriptors()
	{
		return NamespaceReferenceDescriptorsHolder.DESCRIPTORS_CONTAINER
			.getDescriptors();
	}

	protected OrderedXMLFieldDescriptors getDescriptors()
	{
		return getNamespaceReferenceDescriptors();
	}

	/**
	 * Namespace prefixes reserved for the inbuilt definition groups
	 */
	public final static String SYSTEM_PREFIX = "sys";

	public final static String XSD_PREFIX = "xsd";
	public final static String XML_PREFIX = "xml";
	public final static String JSON_PREFIX = "json";

	/**
	 * Merges the superclass smart references with the group reference. An empty result returns the
	 * shared empty array, a list already held as an array is returned as is, and any other list is
	 * copied entry by entry.
	 */
	protected SmartReference[] getFieldValuesOfTypeSmartReference()
	{
		Object list = super.getFieldValuesOfTypeSmartReference();
		if (_groupReference != null)
		{
			list = LazyList.add(list, _groupReference);
		}

		int size = LazyList.size(list);
		if (size == 0)
		{
			return EMPTY_SMARTREF_ARRAY;
		}

		if (list instanceof SmartReference[])
		{
			return (SmartReference[]) list;
		}

		SmartReference[] a = new SmartReference[size];
		for (int i = 0; i < size; i++)
		{
			a[i] = (SmartReference) LazyList.get(list, i);
		}
		return a;
	}

	/**
	 * Same merge as for smart references, but here the prefix is added to the simple values.
	 */
	protected ValidatedValue[] getFieldValuesOfTypeSimple()
	{
		Object list = super.getFieldValuesOfTypeSimple();
		if (_namespacePrefix != null)
		{
			list = LazyList.add(list, _namespacePrefix);
		}

		int size = LazyList.size(list);
		if (size == 0)
		{
			return EMPTY_SIMPLE_ARRAY;
		}

		if (list instanceof ValidatedValue[])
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
	 * "sys" is reserved for every group, while "xsd", "xml" and "json" are reserved except for
	 * their matching inbuilt group; all comparisons ignore case. Example: prefix "XML" with group
	 * "Orders" gives true, while "xml" with group "InbuiltXml" gives false.
	 */
	private boolean isReservedPrefix(String prefix, String defGrp)
	{
		return SYSTEM_PREFIX.equalsIgnoreCase(prefix)
			|| (XSD_PREFIX.equalsIgnoreCase(prefix)
				&& !"W3C_SchemaForSchemas"
					.equals(defGrp))
			|| (XML_PREFIX.equalsIgnoreCase(prefix)
				&& !"InbuiltXml".equals(defGrp))
			|| (JSON_PREFIX.equalsIgnoreCase(prefix)
				&& !"InbuiltJson".equals(defGrp));
	}

	protected void buildDesignTime1PreChildren()
	{
		// Without a group reference, the prefix's usability is left unchanged.
		if (_groupReference == null)
		{
			return;
		}

		// A missing prefix has nothing to check or mark.
		if (_namespacePrefix != null
			&& isReservedPrefix(_namespacePrefix.toString(), _groupReference
			.getLocalName()))
		{
			// This mark is set and cleared without a key, so it is separate from the duplicate
			// mark.
			_namespacePrefix.setUnusable("this is a reserved prefix");
		}
		else if (_namespacePrefix != null)
		{
			_namespacePrefix.setUsable();
		}

		// Only a group that has resolved to an object has its references instantiated.
		if (_groupReference.getObject() != null)
		{
			_groupReference.getObject().instantiateAllReferences();
		}
	}

	private static final String DUPLICATE = "DUPLICATE";

	/**
	 * Uses the DUPLICATE key so this mark is set and cleared independently of the reserved-prefix
	 * mark; with no prefix, nothing is marked.
	 */
	protected void setNameIsDuplicate(boolean isDuplicate)
	{
		if (_namespacePrefix == null)
		{
			return;
		}

		if (isDuplicate)
		{
			_namespacePrefix.setUnusable("Duplicate name", DUPLICATE);
		}
		else
		{
			_namespacePrefix.setUsable(DUPLICATE);
		}
	}
}
