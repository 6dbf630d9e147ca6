/*
 * Represents an invocation that names a message type identifier bean through one optional smart
 * reference, stored as an XML attribute. Setting the reference finishes the old one, updates
 * reference state and fires a change notification. The same reference is reported as the bean-info
 * reference and appended to the list of smart-reference field values. The resolved bean is handed
 * in through setTBean, which accepts only MessageTypeIdentifier instances or null, and is read
 * back through the two accessors.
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
import com.zenvavio.transformer.dad.smartreferences.MTIInfoReference;
import com.zenvavio.transformer.tbeans.MessageTypeIdentifier;
import com.zenvavio.transformer.tbeans.TBean;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MessageTypeIdentification extends DefaultableTBeanInvocation {
	private MTIInfoReference _messageTypeIdentifierReference;

	public MTIInfoReference getMessageTypeIdentifierReference() {
		return _messageTypeIdentifierReference;
	}

	public void setMessageTypeIdentifierReference(MTIInfoReference aValue, ConfigUpdater originator) {
		// The reference must already belong to this object; null clears the field.
		assert aValue == null || aValue.getContainingObject() == this;
		MTIInfoReference existingValue = getMessageTypeIdentifierReference();
		// The replaced reference is finished before it is dropped; the change notification still
		// passes it as the old value, with index -1.
		if (existingValue != null) {
			existingValue.finished();
		}
		_messageTypeIdentifierReference = aValue;
		setReferenceState(aValue);
		fireChangedNotification("messageTypeIdentifierReference", -1, existingValue, aValue, originator);
	}

	public void setMessageTypeIdentifierReference(String aName, ConfigUpdater originator) {
		MTIInfoReference ref = null;
		// A null name clears the reference rather than creating one.
		if (aName != null)
			ref = new MTIInfoReference(this, aName);
		setMessageTypeIdentifierReference(ref, originator);
	}

	@Override
	public void init() {
		super.init();
		// Assigned directly, so during init no old reference is finished and no notification
		// fires.
		_messageTypeIdentifierReference = null;
	}

	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
			throws ConfigFileStructureException {
		super.endConstructionImpl(decoder, parent);
		ConfigObject.endConstruction(MessageTypeIdentificationDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
				MessageTypeIdentificationDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
	}

	private static class MessageTypeIdentificationDescriptorsHolder {
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
				MessageTypeIdentification.class, // containerClass
				DefaultableTBeanInvocation.getDefaultableTBeanInvocationDescriptors(), // superClassDescriptors
				makeMessageTypeIdentificationDescriptors(), // localDescriptors
				null);
	}

	private static Collection<XMLFieldDescriptor> makeMessageTypeIdentificationDescriptors() {
		List<XMLFieldDescriptor> list = new ArrayList<XMLFieldDescriptor>();
		// The sole local descriptor, represented as an attribute; its name matches the property
		// name used in the setter's change notification.
		list.add(new XMLFieldDescriptor("messageTypeIdentifierReference", "tmd:MTIInfoReference", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
		return list;
	}

	protected static OrderedXMLFieldDescriptors getMessageTypeIdentificationDescriptors() {
		return MessageTypeIdentificationDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	@Override
	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getMessageTypeIdentificationDescriptors();
	}

	@Override
	protected SmartReference[] getFieldValuesOfTypeSmartReference() {
		Object list = super.getFieldValuesOfTypeSmartReference();
		if (_messageTypeIdentifierReference != null) {
			// Appends to whatever the parent returned; for example, two parent references plus
			// this one give a count of three.
			list = LazyList.add(list, _messageTypeIdentifierReference);
		}
		int count = LazyList.size(list);
		if (count == 0)
			return EMPTY_SMARTREF_ARRAY;
		// When the collected value is already an array it is returned as is; otherwise its
		// elements are copied one by one into a new array of exactly count entries.
		if (list instanceof SmartReference[])
			return (SmartReference[]) list;
		SmartReference[] result = new SmartReference[count];
		for (int i = 0; i < count; i++) {
			result[i] = (SmartReference) LazyList.get(list, i);
		}
		return result;
	}

	@Override
	protected SmartReference getTBeanInfoReference() {
		return _messageTypeIdentifierReference;
	}

	private MessageTypeIdentifier d_mti;

	@Override
	protected void setTBean(TBean bean) {
		// Null is accepted and clears the held bean; any other type is rejected before the field
		// changes.
		if ((bean != null) && !(bean instanceof MessageTypeIdentifier)) {
			throw new IllegalArgumentException();
		}
		d_mti = (MessageTypeIdentifier) bean;
	}

	public final MessageTypeIdentifier dgetMessageTypeIdentifier() {
		return d_mti;
	}

	public final MessageTypeIdentifier rgetMessageTypeIdentifier() {
		return d_mti;
	}
}
