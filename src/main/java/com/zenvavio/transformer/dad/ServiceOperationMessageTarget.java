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

/**
 * A database info class describing a ComponentOrType reference belonging to a service operation.
 */
public class ServiceOperationMessageTarget extends ConfigObject {


    // Fields from schema

    /** Java field corresponding to field <b>ComponentOrType</b> in XML schema  */
    private ComponentOrTypeReference _componentOrType;

    /** Java field corresponding to field <b>group</b> in XML schema  */
    private MessageDefinitionGroupReference _groupReference;


    //
    // Getters and setters for fields
    //

    /**
     * Returns value of field '<b>ComponentOrType</b>'.
     */
    public ComponentOrTypeReference getComponentOrType() {
        return _componentOrType;
    }

    /**
     * Sets value of field '<b>ComponentOrType</b>'.
     */
    public void setComponentOrType(ComponentOrTypeReference aValue, ConfigUpdater originator) {
        ComponentOrTypeReference existing = getComponentOrType();

        // The previous nested object is finished before it is replaced.
        if (existing != null) existing.finished();
        _componentOrType = aValue;
        if (aValue != null) {
            // The nested object is adopted by this object under its XML field name before its
            // state is merged in; a null value skips both steps.
            aValue.setContainingObject(this, "ComponentOrType");
            setChildState(aValue);
        }

        fireChangedNotification("ComponentOrType", -1, existing, aValue, originator);
    }

    /**
     * Returns value of field '<b>group</b>'.<p>
     * The field value is a smart reference.
     */
    public MessageDefinitionGroupReference getGroupReference() {
        return _groupReference;
    }

    /**
     * Sets value of field '<b>group</b>'.<p>
     * The field value is a smart reference.
     */
    public void setGroupReference(MessageDefinitionGroupReference aValue, ConfigUpdater originator) {
        // The group reference must already be contained by this object; the String overload builds
        // it that way.
        assert aValue == null || aValue.getContainingObject() == this;

        MessageDefinitionGroupReference existing = getGroupReference();
        // The replaced group reference is finished even when the new value is null.
        if (existing != null) existing.finished();
        _groupReference = aValue;
        setReferenceState(aValue);
        fireChangedNotification("group", -1, existing, aValue, originator);
    }

    /**
     * Convenience setter for smart reference field '<b>group</b>'. Constructs a smart reference with
     * containing object set, name set, and other parameters defaulted, then calls the actual setter.
     */
    public void setGroupReference(String aName, ConfigUpdater originator) {
        MessageDefinitionGroupReference ref = null;
        if (aName != null) ref = new MessageDefinitionGroupReference(this, aName);
        setGroupReference(ref, originator);
    }

    @Override
	public void init() {
        _componentOrType = null;
        _groupReference = null;
    }

    @Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);

        ConfigObject.endConstruction(ServiceOperationMessageTargetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ServiceOperationMessageTargetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    private static class ServiceOperationMessageTargetDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(ServiceOperationMessageTarget.class, null, makeServiceOperationMessageTargetDescriptors(), null);
    }

    private static Collection<XMLFieldDescriptor> makeServiceOperationMessageTargetDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
         // elements:
        l.add(new XMLFieldDescriptor("ComponentOrType", "tmd:ComponentOrTypeReference", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        l.add(new XMLFieldDescriptor("group", "tmd:MessageDefinitionGroupReference", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return l;
    }

    /**
     * Returns ordered descriptors for the XML configurable fields in instances of this class and its superclasses.
     */
    protected static OrderedXMLFieldDescriptors getServiceOperationMessageTargetDescriptors() {
        return ServiceOperationMessageTargetDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
	protected OrderedXMLFieldDescriptors getDescriptors() {
        return getServiceOperationMessageTargetDescriptors();
    }

    @Override
	protected ConfigObject[] getFieldValuesOfTypeNested() {
        // ComponentOrType is a nested child, so it is reported here and not among the smart
        // references.
        Object list = super.getFieldValuesOfTypeNested();

        if (_componentOrType != null) list = LazyList.add(list, _componentOrType);

        int size = LazyList.size(list);
        // With no nested children, the shared empty array avoids an allocation.
        if (size == 0) return EMPTY_NESTEDOBJ_ARRAY;
        if (list instanceof ConfigObject[]) return (ConfigObject[]) list;
        ConfigObject[] a = new ConfigObject[size];
        for (int i = 0; i < size; i += 1) {
            a[i] = (ConfigObject) LazyList.get(list, i);
        }
        return a;
    }

    @Override
	protected SmartReference[] getFieldValuesOfTypeSmartReference() {
        Object list = super.getFieldValuesOfTypeSmartReference();

        // Only the group reference is a smart reference of this class.
        if (_groupReference != null) list = LazyList.add(list, _groupReference);

        int size = LazyList.size(list);
        if (size == 0) return EMPTY_SMARTREF_ARRAY;
        if (list instanceof SmartReference[]) return (SmartReference[]) list;
        SmartReference[] a = new SmartReference[size];
        for (int i = 0; i < size; i += 1) {
            a[i] = (SmartReference) LazyList.get(list, i);
        }
        return a;
    }

}
