package com.zenvavio.transformer.dad;

import com.zenvavio.interfaces.Finishable;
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
 * A database info class holding the choice between a message target and a mapping target
 * of a service operation.
 */
public class ServiceOperationTargetChoice extends ConfigObject {

    /** Java field corresponding to field <b>ServiceOperationMessageTarget</b> in XML schema  */
    private ServiceOperationMessageTarget _serviceOperationMessageTarget;

    /** Java field corresponding to field <b>ServiceOperationMappingTarget</b> in XML schema  */
    private ServiceOperationMappingTarget _serviceOperationMappingTarget;


    //
    // Getters and setters for fields
    //

    /**
     * Returns value of field '<b>ServiceOperationMessageTarget</b>'.
     */
    public ServiceOperationMessageTarget getServiceOperationMessageTarget() {
        return _serviceOperationMessageTarget;
    }

    /**
     * Sets value of field '<b>ServiceOperationMessageTarget</b>'.
     */
    public void setServiceOperationMessageTarget(ServiceOperationMessageTarget aValue, ConfigUpdater originator) {
        ServiceOperationMessageTarget existing = getServiceOperationMessageTarget();
        String oldFieldName = "ServiceOperationMessageTarget";
        Object existingChoice = null;     // default is no existing choice
        // Replacement is checked only when a value is newly set on an empty slot outside decoding,
        // so during construction several choices can be set without clearing one another.
        if (aValue != null && existing == null && !isUnderConstruction()) {
            // Actually setting this choice. see if some other choice
            // exists so we can report choice replacement (and not get
            // invalid transitions as a result of explicit replacement
            existingChoice = getCurrentChoice();
            if (existingChoice != null) {
                // The old choice's field name is recorded so listeners get a choice-replaced event
                // instead of a plain change.
                oldFieldName = getXmlConfigNameOfCurrentChoice();
                // The displaced choice is finished before every slot is cleared, so at most one
                // choice stays set.
                if (existingChoice instanceof Finishable) ((Finishable) existingChoice).finished();
                clearAllChoices();
            }
        }
        // Replacing a message target with another message target finishes the old one here.
        if (existing != null) existing.finished();
        _serviceOperationMessageTarget = aValue;

        if (aValue != null) {
            aValue.setContainingObject(this, "ServiceOperationMessageTarget");
            setChildState(aValue);
        }
        // When no other choice was displaced, the event is a plain field change; otherwise it
        // names both the old and the new field.
        if ("ServiceOperationMessageTarget".equals(oldFieldName)) {
            fireChangedNotification("ServiceOperationMessageTarget", -1, existing, aValue, originator);
        }
        else {
            fireChoiceReplacedNotification(oldFieldName, "ServiceOperationMessageTarget", existingChoice, aValue, originator);
        }
    }

    /**
     * Returns value of field '<b>ServiceOperationMappingTarget</b>'.
     */
    public ServiceOperationMappingTarget getServiceOperationMappingTarget() {
        return _serviceOperationMappingTarget;
    }

    /**
     * Sets value of field '<b>ServiceOperationMappingTarget</b>'.
     */
    public void setServiceOperationMappingTarget(ServiceOperationMappingTarget aValue, ConfigUpdater originator) {
        ServiceOperationMappingTarget existing = getServiceOperationMappingTarget();
        String oldFieldName = "ServiceOperationMappingTarget";
        Object existingChoice = null;     // default is no existing choice
        // Mirrors the message-target setter: a newly set mapping target displaces any other
        // choice, except while the object is being decoded.
        if (aValue != null && existing == null && !isUnderConstruction()) {
            // Actually setting this choice. see if some other choice
            // exists so we can report choice replacement (and not get
            // invalid transitions as a result of explicit replacement
            existingChoice = getCurrentChoice();
            if (existingChoice != null) {
                oldFieldName = getXmlConfigNameOfCurrentChoice();
                // The previous choice is finished before being dropped so its references and
                // children are released.
                if (existingChoice instanceof Finishable) ((Finishable) existingChoice).finished();
                clearAllChoices();
            }
        }
        if (existing != null) existing.finished();
        _serviceOperationMappingTarget = aValue;

        if (aValue != null) {
            aValue.setContainingObject(this, "ServiceOperationMappingTarget");
            setChildState(aValue);
        }
        // A plain change event is fired unless a different choice was displaced.
        if ("ServiceOperationMappingTarget".equals(oldFieldName)) {
            fireChangedNotification("ServiceOperationMappingTarget", -1, existing, aValue, originator);
        }
        else {
            fireChoiceReplacedNotification(oldFieldName, "ServiceOperationMappingTarget", existingChoice, aValue, originator);
        }
    }

    /**
     * Returns the current choice of this polymorphic choice type.
     */
    public Object getCurrentChoice() {
        // Message target is checked first, so if both were set during decoding it wins.
        if (getServiceOperationMessageTarget() != null) return getServiceOperationMessageTarget();
        if (getServiceOperationMappingTarget() != null) return getServiceOperationMappingTarget();
        return null;
    }

    /**
     * Returns the name of the xml field that corresponds to the current choice of this polymorphic choice type.
     */
    public String getXmlConfigNameOfCurrentChoice() {
        if (getServiceOperationMessageTarget() != null) return "ServiceOperationMessageTarget";
        if (getServiceOperationMappingTarget() != null) return "ServiceOperationMappingTarget";
        return null;
    }

    /**
     * Clears all choices in this polymorphic type.
     */
    private void clearAllChoices() {
        // Fields are cleared directly, without notifications; callers fire the replacement event
        // themselves.
        _serviceOperationMessageTarget = null;
        _serviceOperationMappingTarget = null;
    }

    @Override
	public void init() {

        _serviceOperationMessageTarget = null;
        _serviceOperationMappingTarget = null;
    }

    @Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);

        // The true flag, unlike the plain classes, marks this object as a choice when construction
        // finishes.
        ConfigObject.endConstruction(ServiceOperationTargetChoiceDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ServiceOperationTargetChoiceDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), true, this);
    }

    private static class ServiceOperationTargetChoiceDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(ServiceOperationTargetChoice.class, null, makeServiceOperationTargetChoiceDescriptors(), null);
    }

    private static Collection<XMLFieldDescriptor> makeServiceOperationTargetChoiceDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
         // elements:
        l.add(new XMLFieldDescriptor("ServiceOperationMessageTarget", "tmd:ServiceOperationMessageTarget", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("ServiceOperationMappingTarget", "tmd:ServiceOperationMappingTarget", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        return l;
    }

    /**
     * Returns ordered descriptors for the XML configurable fields in instances of this class and its superclasses.
     */
    protected static OrderedXMLFieldDescriptors getServiceOperationTargetChoiceDescriptors() {
        return ServiceOperationTargetChoiceDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
	protected OrderedXMLFieldDescriptors getDescriptors() {
        return getServiceOperationTargetChoiceDescriptors();
    }

    @Override
	protected ConfigObject[] getFieldValuesOfTypeNested() {
        Object list = super.getFieldValuesOfTypeNested();

        if (_serviceOperationMessageTarget != null) list = LazyList.add(list, _serviceOperationMessageTarget);
        if (_serviceOperationMappingTarget != null) list = LazyList.add(list, _serviceOperationMappingTarget);

        int size = LazyList.size(list);
        if (size == 0) return EMPTY_NESTEDOBJ_ARRAY;
        if (list instanceof ConfigObject[]) return (ConfigObject[]) list;
        ConfigObject[] a = new ConfigObject[size];
        for (int i = 0; i < size; i += 1) {
            a[i] = (ConfigObject) LazyList.get(list, i);
        }
        return a;
    }

}
