/*
 * Holds a reference to a named component plus an optional nested default value, and maps both to
 * XML elements through a descriptor table that is built once, on first use. Each setter tells the
 * old value it is finished, stores the new one, links it to this object and then fires a change
 * notification carrying the old and new values. After decoding, endConstructionImpl runs the
 * inherited step and then the local descriptors. The two getFieldValuesOfType overrides add this
 * object's child and reference to whatever the superclass returns, so generic code that walks
 * nested objects and references can reach them.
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
import com.zenvavio.transformer.dad.smartreferences.NamedComponentReference;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NamedChildWithDefaultValue extends ConfigObject {
    private NamedComponentReference _namedComponentReference;
    private DefaultValue _defaultValue;

    public NamedComponentReference getNamedComponentReference() {
        return this._namedComponentReference;
    }

    /**
     * The caller must already have bound the reference to this object as its container. Only the
     * child setter links its value itself. The previous reference is finished before it is
     * replaced, and a null argument clears the field.
     */
    public void setNamedComponentReference(NamedComponentReference aValue, ConfigUpdater originator) {
        // This precondition is checked only when assertions are enabled. Otherwise a reference
        // owned by another object is stored without complaint.
        assert aValue == null || aValue.getContainingObject() == this;
        NamedComponentReference existing = getNamedComponentReference();
        if (existing != null) {
            existing.finished();
        }
        this._namedComponentReference = aValue;
        setReferenceState(aValue);
        // The field name passed here matches the "NamedComponent" descriptor. The notification
        // goes out after the field changes, so listeners that read the getter see the new value.
        fireChangedNotification("NamedComponent", -1, existing, aValue, originator);
    }

    /**
     * A null name clears the reference. Any other name builds a reference whose container is this
     * object, so the assertion in the overload it calls holds.
     */
    public void setNamedComponentReference(String aName, ConfigUpdater originator) {
        NamedComponentReference ref = null;
        if (aName != null) {
            ref = new NamedComponentReference(this, aName);
        }
        setNamedComponentReference(ref, originator);
    }

    public DefaultValue getDefaultValue() {
        return this._defaultValue;
    }

    /**
     * A non-null value is adopted here under the field name "DefaultValue" and marked as a child.
     * A null value only finishes the old one and clears the field.
     */
    public void setDefaultValue(DefaultValue aValue, ConfigUpdater originator) {
        DefaultValue existing = getDefaultValue();
        if (existing != null) {
            existing.finished();
        }
        this._defaultValue = aValue;
        if (aValue != null) {
            aValue.setContainingObject(this, "DefaultValue");
            setChildState(aValue);
        }
        fireChangedNotification("DefaultValue", -1, existing, aValue, originator);
    }

    @Override
    public void init() {
        this._namedComponentReference = null;
        this._defaultValue = null;
    }

    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        // The inherited construction step runs first, and then only this class's own descriptors
        // are applied, at their offset within the full descriptor list.
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(NamedChildWithDefaultValueDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), NamedChildWithDefaultValueDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    /**
     * A nested holder delays building the descriptors until first access, because the JVM
     * initializes a class only when it is first used. The null parent argument means this class
     * inherits no descriptors.
     */
    private static class NamedChildWithDefaultValueDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(NamedChildWithDefaultValue.class, null, NamedChildWithDefaultValue.makeNamedChildWithDefaultValueDescriptors(), null);
    }

    private static Collection<XMLFieldDescriptor> makeNamedChildWithDefaultValueDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<>();
        // Each descriptor's name is the same string that the setters pass to
        // fireChangedNotification and setContainingObject.
        l.add(new XMLFieldDescriptor("NamedComponent", "tmd:NamedComponentReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("DefaultValue", "tmd:DefaultValue", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getNamedChildWithDefaultValueDescriptors() {
        return NamedChildWithDefaultValueDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getNamedChildWithDefaultValueDescriptors();
    }

    @Override
    protected ConfigObject[] getFieldValuesOfTypeNested() {
        // The superclass result is extended through LazyList. For example, if it holds nothing and
        // a default value is set, the size becomes 1 and a one-element array is built. With no
        // default value and nothing inherited, the shared empty array is returned.
        Object list = super.getFieldValuesOfTypeNested();
        if (this._defaultValue != null) {
            list = LazyList.add(list, this._defaultValue);
        }
        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_NESTEDOBJ_ARRAY;
        }
        // If LazyList's value is already a ConfigObject[], it is returned as is, and no copy is
        // made.
        if (list instanceof ConfigObject[]) {
            return (ConfigObject[]) list;
        }
        ConfigObject[] a = new ConfigObject[size];
        for (int i = 0; i < size; i++) {
            a[i] = (ConfigObject) LazyList.get(list, i);
        }
        return a;
    }

    @Override
    protected SmartReference[] getFieldValuesOfTypeSmartReference() {
        // This mirrors the nested-object case for references. The named-component reference is
        // appended only when it is set, and a size of zero returns the shared empty array.
        Object list = super.getFieldValuesOfTypeSmartReference();
        if (this._namedComponentReference != null) {
            list = LazyList.add(list, this._namedComponentReference);
        }
        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_SMARTREF_ARRAY;
        }
        if (list instanceof SmartReference[]) {
            return (SmartReference[]) list;
        }
        SmartReference[] a = new SmartReference[size];
        for (int i = 0; i < size; i++) {
            a[i] = (SmartReference) LazyList.get(list, i);
        }
        return a;
    }
}
