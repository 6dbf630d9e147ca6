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
import com.zenvavio.transformer.dad.smartreferences.MappingDefinitionReference;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A database info class describing a mapping reference belonging to a service operation.
 */
public class ServiceOperationMappingTarget extends ConfigObject {


    // Fields from schema

    /** Java field corresponding to field <b>Mapping</b> in XML schema  */
    private MappingDefinitionReference _mappingReference;

    /** Java field corresponding to field <b>group</b> in XML schema  */
    private DefinitionGroupReference _groupReference;


    //
    // Getters and setters for fields
    //

    /**
     * Returns value of field '<b>Mapping</b>'.
     */
    public MappingDefinitionReference getMappingReference() {
        return _mappingReference;
    }

    /**
     * Sets value of field '<b>Mapping</b>'.<p>
     * The field value is a smart reference.
     */
    public void setMappingReference(MappingDefinitionReference aValue, ConfigUpdater originator) {
        // The reference must already be bound to this object; the String overload builds it that
        // way.
        assert aValue == null || aValue.getContainingObject() == this;

        MappingDefinitionReference existing = getMappingReference();
        // The replaced reference is finished before the field changes, so it stops tracking its
        // target even when the new value is null.
        if (existing != null) existing.finished();
        _mappingReference = aValue;
        // The object's reference state is updated from the new value before listeners hear of the
        // change.
        setReferenceState(aValue);
        fireChangedNotification("Mapping", -1, existing, aValue, originator);
    }

    /**
     * Convenience setter for smart reference field '<b>Mapping</b>'. Constructs a smart reference with
     * containing object set, name set, and other parameters defaulted, then calls the actual setter.
     */
    public void setMappingReference(String aName, ConfigUpdater originator) {
        MappingDefinitionReference ref = null;
        // A null name clears the field rather than creating an empty reference.
        if (aName != null) ref = new MappingDefinitionReference(this, aName);
        setMappingReference(ref, originator);
    }

    /**
     * Returns value of field '<b>group</b>'.<p>
     * The field value is a smart reference.
     */
    public DefinitionGroupReference getGroupReference() {
        return _groupReference;
    }

    /**
     * Sets value of field '<b>group</b>'.<p>
     * The field value is a smart reference.
     */
    public void setGroupReference(DefinitionGroupReference aValue, ConfigUpdater originator) {
        // Same ownership rule as the mapping reference: only references contained by this object
        // are accepted.
        assert aValue == null || aValue.getContainingObject() == this;

        DefinitionGroupReference existing = getGroupReference();
        // The old group reference is finished before it is replaced or cleared.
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
        DefinitionGroupReference ref = null;
        if (aName != null) ref = new DefinitionGroupReference(this, aName);
        setGroupReference(ref, originator);
    }

    @Override
	public void init() {
        // There is no super.init() call here, unlike the TBeanInfo subclasses; only the two local
        // references are reset.
        _mappingReference = null;
        _groupReference = null;
    }

    @Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);

        ConfigObject.endConstruction(ServiceOperationMappingTargetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ServiceOperationMappingTargetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    private static class ServiceOperationMappingTargetDescriptorsHolder {
        /**
         * No parent descriptors are passed, so only Mapping and group are described, in that
         * order.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(ServiceOperationMappingTarget.class, null, makeServiceOperationMappingTargetDescriptors(), null);
    }

    private static Collection<XMLFieldDescriptor> makeServiceOperationMappingTargetDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
         // elements:
        l.add(new XMLFieldDescriptor("Mapping", "tmd:MappingDefinitionReference", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        l.add(new XMLFieldDescriptor("group", "tmd:DefinitionGroupReference", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return l;
    }

    /**
     * Returns ordered descriptors for the XML configurable fields in instances of this class and its superclasses.
     */
    protected static OrderedXMLFieldDescriptors getServiceOperationMappingTargetDescriptors() {
        return ServiceOperationMappingTargetDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
	protected OrderedXMLFieldDescriptors getDescriptors() {
        return getServiceOperationMappingTargetDescriptors();
    }

    @Override
	protected SmartReference[] getFieldValuesOfTypeSmartReference() {
        // The superclass result is extended lazily; LazyList keeps the value unallocated while
        // there is nothing to add.
        Object list = super.getFieldValuesOfTypeSmartReference();

        if (_mappingReference != null) list = LazyList.add(list, _mappingReference);
        if (_groupReference != null) list = LazyList.add(list, _groupReference);

        int size = LazyList.size(list);
        // With neither reference set and none inherited, the shared empty array is returned
        // instead of a new one.
        if (size == 0) return EMPTY_SMARTREF_ARRAY;
        // If the lazy list is already a SmartReference array it is returned directly without
        // copying.
        if (list instanceof SmartReference[]) return (SmartReference[]) list;
        SmartReference[] a = new SmartReference[size];
        for (int i = 0; i < size; i += 1) {
            a[i] = (SmartReference) LazyList.get(list, i);
        }
        return a;
    }

    /**
     * If this is a reference, returns whether it refers to a component in design,
     * and not validated state
     */
    @Override
	protected boolean isDesignTimeSnafu() {
        DefinitionGroupReference ref = getGroupReference();
        // The placeholder group name is treated as not design-time, whatever its state is.
        if (ref != null && ref.strequals("- Please Specify -"))
            return false;
        // A set reference whose state is anything other than 2 counts as design-time; no reference
        // means false.
        return (ref != null) ? (ref.getState() != SmartReference.TICKETY_BOO) : false;
    }
}
