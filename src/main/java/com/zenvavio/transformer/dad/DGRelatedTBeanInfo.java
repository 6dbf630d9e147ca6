/*
 * Base for beans that hold one smart reference to a definition group, written to XML as the single
 * attribute "group". Setting the reference finishes the old one, stores the new one, updates the
 * reference state and fires a "group" change notification. The string setter wraps a name in a new
 * reference owned by this object. The same field is added to the smart references gathered by the
 * superclass, and init clears it. Descriptors come from a lazily built container that joins
 * TBeanInfo's descriptors with the "group" one.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// ======================================================================= 
// DGRelatedTBeanInfo tbean for reading/writing 

/**
 * A DGRelatedTBeanInfo is an object that has a reference to a DefinitionGroup.
 */
public abstract class DGRelatedTBeanInfo extends TBeanInfo implements DGRelated
{
		
	
	// ===========================================================
	// Fields 
	// ===========================================================

	//   If you add additional instance data, you must add the relevant smartref reference
	//   to getFieldValuesOfTypeSmartReference()
	// If you do not do this, a TBeanInfo's items will be unreleased.

	private DefinitionGroupReference _groupReference; 


	// ===========================================================
	// get/set operations
	// ===========================================================

    @Override
    public DefinitionGroupReference getGroupReference() {return _groupReference;}
	
	public void setGroupReference(DefinitionGroupReference aValue, ConfigUpdater originator) {
		// The reference must be owned by this object; a reference built for another object is
		// rejected when assertions are enabled.
		assert aValue == null || aValue.getContainingObject() == this;
		DefinitionGroupReference existing = getGroupReference();
		if (existing != null) {
			// The replaced reference is finished before being overwritten; the old value is still
			// passed to the notification below as the previous value.
			existing.finished();
		}
        _groupReference = aValue;
        setReferenceState(aValue);
        fireChangedNotification("group", -1, existing, aValue, originator);
	}
	
	@Override
	public void setGroupReference(String aName, ConfigUpdater originator) {
		DefinitionGroupReference ref = null;
		// A null name clears the group: the old reference is still finished and the notification
		// fires with a null new value.
		if (aName != null) {
			ref = new DefinitionGroupReference(this, aName);
		}
		setGroupReference(ref, originator);
	}
	
	// ===========================================================
	// methods from TBeanInfo
	// ===========================================================

	@Override
	public void init() {
		super.init();
        // Cleared after super.init(), so a bean starts with no group reference.
        _groupReference = null;
	}
	
	@Override
	protected void endConstructionImpl(
			ConfigDecodableDecoder aDecoder, 
			ConfigDecodable containingObject)
	throws ConfigFileStructureException 
	{
		super.endConstructionImpl(aDecoder, containingObject);
		ConfigObject.endConstruction(
				DGRelatedTBeanInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
				DGRelatedTBeanInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), 
				false /* aGetExternal */,
				this);
	}		
					
	// ===========================================================
	// Descriptors 
	// ===========================================================
	
	private static class DGRelatedTBeanInfoDescriptorsHolder
	{
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
			new DescriptorsContainer(
					DGRelatedTBeanInfo.class, 
					TBeanInfo.getTBeanInfoDescriptors(),
					makeDGRelatedTBeanInfoDescriptors(),
					null);
	}
	
	private static Collection<XMLFieldDescriptor> makeDGRelatedTBeanInfoDescriptors() 
	{
		List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
		// The only field this class adds: the group reference, written as an attribute named
		// "group".
		l.add(new XMLFieldDescriptor("group", 
				"tmd:DefinitionGroupReference", 
				XMLFieldDescriptor.ATTRIBUTE_REP,
				1,
				1));
		return l;
	}

	protected static OrderedXMLFieldDescriptors getDGRelatedTBeanInfoDescriptors()
	{
		return DGRelatedTBeanInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}
	
	/**
	 * Returns the descriptors for this object alone. Every subclass MUST implement this
	 * with a two-liner:
	 * protected OrderedXMLFieldDescriptors getDescriptors()
	 * {
	 *     return getXXXDescriptors();
	 * }
	 */
	@Override
	protected OrderedXMLFieldDescriptors getDescriptors()
	{
		return getDGRelatedTBeanInfoDescriptors();
	}
	
	// ===========================================================
	// smartref registry 
	// ===========================================================

	/**
	 * Adds the group reference to the smart references collected by the superclass.
	 */
	@Override
	protected SmartReference[] getFieldValuesOfTypeSmartReference() {
		Object list = super.getFieldValuesOfTypeSmartReference();
		// Held as an Object so LazyList can add the group reference to whatever the superclass
		// returned.
		if (_groupReference != null) 
			list = LazyList.add(list, _groupReference);
		int size = LazyList.size(list);
		// There are three outcomes. No references gives the shared empty array. A result that is
		// still a SmartReference[] is returned as is. Otherwise the elements are copied into a new
		// array: for example, two superclass references plus a group reference give an array of
		// three.
		if (size == 0) return EMPTY_SMARTREF_ARRAY;
		if (list instanceof SmartReference[]) return (SmartReference[])list;
		SmartReference[] a = new SmartReference[size];
		for (int i = 0; i < size; i++) {
			a[i] = (SmartReference)LazyList.get(list, i);
		}
		return a;
	}	
}
