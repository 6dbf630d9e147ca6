/*
 * Adds one message-definition group reference to a TBeanInfo-based config object and connects it
 * to the superclass's descriptor, construction and reference-collection steps. The reference can
 * be set directly or built from a name, and the name path creates a new reference owned by this
 * object. Either path finishes the old reference, updates reference state and fires a change
 * notification under the name group, which matches the XML descriptor name. Descriptors sit in a
 * nested holder class built from TBeanInfo's descriptors plus a local list. The reference is
 * appended to the smart references the superclass reports.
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
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class MDGRelatedTBeanInfo
	extends TBeanInfo
	implements MDGRelated
{

	// Attributes -----------------------------------------------------------

	private MessageDefinitionGroupReference _groupReference;

	// Bean-style interface -------------------------------------------------

	public MessageDefinitionGroupReference getGroupReference()              { return _groupReference; }
	/**
	 * The assert requires the reference to already name this object as its container, which the
	 * String overload guarantees; it is checked only when assertions are enabled. The previous
	 * reference has finished() called on it before it is replaced, and the notification carries
	 * both the old and the new value.
	 */
	public void setGroupReference(MessageDefinitionGroupReference aValue, ConfigUpdater originator)       { assert (aValue == null || aValue.getContainingObject()==this);
																	          MessageDefinitionGroupReference existing = getGroupReference();
																	          if (existing != null)  existing.finished();
																	          _groupReference = aValue;
																	          setReferenceState(aValue);
																	          fireChangedNotification("group",  -1, existing, aValue, originator);
																            }
	public void setGroupReference(String aName, ConfigUpdater originator)
	{ MessageDefinitionGroupReference ref = null;
	  // A null name clears the reference, and that null still goes through the main setter, so the
	  // old reference is finished and listeners are notified.
	  if (aName != null)
	  { ref = new MessageDefinitionGroupReference(this, aName); }
	  setGroupReference(ref, originator);
	}

	// ConfigObject interface -------------------------------------------------

	public void init()
	{ super.init();
	  // A plain field reset: unlike the setters, it neither finishes a previous reference nor
	  // fires a notification.
	  _groupReference = null;
	}

	 protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
					throws ConfigFileStructureException
	{ super.endConstructionImpl(decoder, parent);
	  // The superclass levels are completed first, then only this class's own descriptors, which
	  // are located by their offset within the combined ordered set.
	  ConfigObject.endConstruction(MDGRelatedTBeanInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
	                  MDGRelatedTBeanInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
	                  false,
	                  this);
	}

	// Descriptors ---------------------------------------------------------

	private static class MDGRelatedTBeanInfoDescriptorsHolder { private static final DescriptorsContainer
																   DESCRIPTORS_CONTAINER = new DescriptorsContainer(MDGRelatedTBeanInfo.class
																												   ,TBeanInfo.getTBeanInfoDescriptors()
																												   ,makeMDGRelatedTBeanInfoDescriptors()
																												   ,null
																												   ); }

	private static Collection<XMLFieldDescriptor> makeMDGRelatedTBeanInfoDescriptors()
	{ List<XMLFieldDescriptor> l = new ArrayList<>();
	{ l.add(new XMLFieldDescriptor("group",
								   "tmd:MessageDefinitionGroupReference",
								   XMLFieldDescriptor.ATTRIBUTE_REP,
								   1,
								   1)); }
	return l; }

	/**
	 * The JVM initializes the holder class on first access, so the descriptor container is built
	 * lazily from TBeanInfo's descriptors and the local group attribute list.
	 */
	protected static OrderedXMLFieldDescriptors getMDGRelatedTBeanInfoDescriptors() { return MDGRelatedTBeanInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors(); }
	protected        OrderedXMLFieldDescriptors getDescriptors()                    { return getMDGRelatedTBeanInfoDescriptors(); }
	 
	// Other methods ----------------------------------------------------------------

	protected SmartReference[] getFieldValuesOfTypeSmartReference()
	{ Object list = super.getFieldValuesOfTypeSmartReference();
	  // The group reference is appended after the superclass's references and left out when it is
	  // null.
	  if (_groupReference !=null)   list = LazyList.add(list, _groupReference);
		int size = LazyList.size(list);
		if(size == 0)
		{
			// For example, if the superclass has no references and the group is null, the size is
			// 0 and the shared empty array is returned.
			return EMPTY_SMARTREF_ARRAY;
		}
		else if(list instanceof SmartReference[])
		{
			return (SmartReference[])list;
		}
		else
		{
			// For example, two superclass references plus a set group give a size of 3, which are
			// copied here into a new three-element array.
			SmartReference[] a = new SmartReference[size];
        for(int i = 0; i < size; i++)
        {
            a[i] = (SmartReference)LazyList.get(list, i);
        }
        
		return a;
		}
	 }


}
