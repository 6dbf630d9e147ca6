/*
 * Holds the ordered children and the compositor of one complex content definition within a config
 * object tree. Each list edit attaches the child to this object under the field name "Child", sets
 * its state and fires an insert, delete, change or resequence notification that carries the
 * originator. The XML field descriptors are built lazily and used when decoding ends. A
 * design-time name map is rebuilt after the children are built. Runtime name and compositor values
 * are filled by buildRunTime, which must run before rgetChildIndexForName or rgetCompositorType
 * give meaningful results.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplexContentType extends ConfigObject implements
        ComplexContentInterface {

    /**
     * Created by init, so every list method needs init to have run first; the add and set methods
     * reject null entries.
     */
    private List<ChildType> _child;

    /**
     * [required] - Indicates the sort of compositor used in this complex
     * content.
     */
    private Compositor _compositor;

    /**
     * Tree Navigation:
     * Maps childName to child.
     */
    private Map<String, ChildType> d_childNameMap;

    /**
     * Runtime: List of child names, indexed by child position.
     */
    private String[] r_childNames;

    /**
     * Runtime: Compositor definition for our children.
     */
    private int r_compositorType;

    // ----------------- METHODS THAT MANIPULATE LISTS --------------

    public ChildType getChild(int index) {
        // Index bounds follow List.get, so an out-of-range index throws IndexOutOfBoundsException.
        return (_child.get(index));
    }

    public int getChildCount() {
        return (_child.size());
    }

    public int indexOfChild(ChildType aValue) {
        return (_child.indexOf(aValue));
    }

    /**
     * The reported index is the new last position: with 3 children already present, the appended
     * child is reported at index 2.
     */
    public void addChild(ChildType aValue, ConfigUpdater originator) {

        if (aValue != null) {
            _child.add(aValue);
            // The child is linked to this object and its state is set before listeners are
            // notified of the insertion.
            aValue.setContainingObject(this, "Child");
            setChildState(aValue);
            fireInsertedNotification("Child", getChildCount() - 1, aValue,
                    originator);
        } else {
            throw (new IllegalArgumentException("Cannot add a null value to a list"));
        }
    }

    /**
     * Valid indexes run from 0 to the current count inclusive, as List.add allows; canInsert
     * checks the same upper bound.
     */
    public void addChild(int index, ChildType aValue, ConfigUpdater originator) {

        if (aValue != null) {
            _child.add(index, aValue);
            aValue.setContainingObject(this, "Child");
            setChildState(aValue);
            fireInsertedNotification("Child", index, aValue, originator);
        } else {
            throw (new IllegalArgumentException("Cannot add a null value to a list"));
        }
    }

    public void removeChild(int index, ConfigUpdater originator) {
        // finished() is called on the old child before it leaves the list; the deletion
        // notification still carries it as the removed value.
        ChildType existing = getChild(index);
        if (existing != null) {
            existing.finished();
        }
        _child.remove(index);
        if (existing != null) {
            fireDeletedNotification("Child", index, existing, originator);
        }
    }

    /**
     * Looks the target up with equals through List.indexOf, then delegates to the index form.
     */
    public void removeChild(ChildType target, ConfigUpdater originator) {
        int index = _child.indexOf(target);

        if (index == -1) {
            throw (new IllegalArgumentException("target object not present"));
        } else {
            removeChild(index, originator);
        }
    }

    /**
     * The replaced child is finished and the new one attached; the change notification carries
     * both the old and the new child at the same index.
     */
    public void setChild(int index, ChildType aValue, ConfigUpdater originator) {

        if (aValue != null) {
            ChildType existing = getChild(index);
            if (existing != null) {
                existing.finished();
            }
            _child.set(index, aValue);
            aValue.setContainingObject(this, "Child");
            setChildState(aValue);
            fireChangedNotification("Child", index, existing, aValue,
                    originator);
        } else {
            throw (new IllegalArgumentException("Cannot set a null value in a list"));
        }
    }

    public void replaceChild(ChildType oldValue, ChildType newValue,
            ConfigUpdater originator) {

        // The null check comes before the search, so a null replacement fails even when oldValue
        // is absent.
        if (newValue == null) {
            throw (new IllegalArgumentException(
                    "Cannot replace a value in a list with null"));
        }

        int index = _child.indexOf(oldValue);

        if (index == -1) {
            throw (new IllegalArgumentException("target object not present"));
        }

        setChild(index, newValue, originator);
    }

    /**
     * newIndex applies to the list after removal: for [A,B,C], resequenceChild(0,2) removes A to
     * give [B,C], then inserts it at 2, giving [B,C,A].
     */
    public void resequenceChild(int oldIndex, int newIndex,
            ConfigUpdater originator) {

        ChildType oldValue = _child.remove(oldIndex);
        _child.add(newIndex, oldValue);

        // The same child is passed as both old and new value, and it is not re-attached or
        // finished, because it stays in this list.
        fireResequencedNotification("Child", oldIndex, oldValue, newIndex,
                oldValue, originator);
    }

    // ----------------- METHODS THAT MANIPULATE SCALAR VALUES
    // ----------------

    public Compositor getCompositor() {
        return _compositor;
    }

    /**
     * Null is accepted here; index -1 in the notification marks a scalar field rather than a list
     * position.
     */
    public void setCompositor(Compositor aValue, ConfigUpdater originator) {
        Compositor existing = getCompositor();
        _compositor = aValue;
        fireChangedNotification("Compositor", -1, existing, aValue, originator);
    }

    // ----------------- METHODS FOR CONFIGUPDATABLE INTERFACE
    // ----------------

    // --------- [CONFIGUPDATABLE] Section for UpdatableScalar and
    // Aggregate implementations ---------

    /**
     * Initialize this new instance.
     */

    public void init() {
        _child = new ArrayList<ChildType>();
        _compositor = null;
    }

    // --------------- [CONFIGUPDATABLE] Section for
    // ConfigNode/ConfigDecodable implementations ----------------

    protected void endConstructionImpl(ConfigDecodableDecoder decoder,
            ConfigDecodable parent) throws ConfigFileStructureException {
        // The superclass completes its own fields first; the local descriptors and their offset
        // then cover only this class's fields.
        super.endConstructionImpl(decoder, parent);
        endConstruction(
                ComplexContentTypeDescriptorsHolder.DESCRIPTORS_CONTAINER
                        .getLocalDescriptors(),
                ComplexContentTypeDescriptorsHolder.DESCRIPTORS_CONTAINER
                        .getLocalDescriptorsOffset(), false, this);
    }

    /**
     * This class just exists to defer building the field descriptors until they
     * are required.
     */
    private static class ComplexContentTypeDescriptorsHolder {
        /**
         * The JVM initializes this holder only on first access, so the descriptor list is built
         * the first time descriptors are needed.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
                ComplexContentType.class, null,
                makeComplexContentTypeDescriptors(), null);
    }

    /**
     * Create field descriptors belonging just to this class and its parent
     * classes. WARNING: use {@link #getComplexContentTypeDescriptors} to use
     * these.
     */
    private static Collection<XMLFieldDescriptor> makeComplexContentTypeDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        l.add(new XMLFieldDescriptor("Child", "tmd:ChildType",
                XMLFieldDescriptor.ELEMENT_REP, 0, -1));
        // The compositor is stored as an XML attribute with both bounds 1, while children are
        // repeated elements with bounds 0 and -1.
        l.add(new XMLFieldDescriptor("Compositor", "tmd:Compositor",
                XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        return l;
    }

    /**
     * Gets the descriptors for this class and all its ancestral classes.
     */
    protected static OrderedXMLFieldDescriptors getComplexContentTypeDescriptors() {
        return ComplexContentTypeDescriptorsHolder.DESCRIPTORS_CONTAINER
                .getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getComplexContentTypeDescriptors();
    }

    protected ConfigObject[] getFieldValuesOfTypeNested() {
        // Starts from the superclass's nested values and passes the whole child list to LazyList;
        // the result is returned directly if it is already a ConfigObject array, and copied
        // element by element otherwise.
        Object list = super.getFieldValuesOfTypeNested();
        if (_child.size() > 0) {
            list = LazyList.add(list, _child);
        }
        final int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_NESTEDOBJ_ARRAY;
        } else if (list instanceof ConfigObject[]) {
            return (ConfigObject[]) list;
        } else {
            final ConfigObject[] a = new ConfigObject[size];
            for (int i = 0; i < size; i++) {
                a[i] = (ConfigObject) LazyList.get(list, i);
            }
            return a;
        }
    }

    protected ValidatedValue[] getFieldValuesOfTypeSimple() {
        Object list = super.getFieldValuesOfTypeSimple();
        // Only a set compositor counts as a simple value; when it is null, only the superclass's
        // values remain.
        if (_compositor != null) {
            list = LazyList.add(list, _compositor);
        }
        final int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_SIMPLE_ARRAY;
        } else if (list instanceof ValidatedValue[]) {
            return (ValidatedValue[]) list;
        } else {
            final ValidatedValue[] a = new ValidatedValue[size];
            for (int i = 0; i < size; i++) {
                a[i] = (ValidatedValue) LazyList.get(list, i);
            }
            return a;
        }
    }

    // ----------------- Tree Navigation & Building ----------------

    public ConfigObject getDefiningConfigObject() {
        return this;
    }

    public Compositor dgetCompositor() {
        return _compositor;
    }

    public int dgetChildCount() {
        return _child.size();
    }

    public DadNode dgetChild(int index) {
        return _child.get(index);
    }

    public int dgetIndexOfChild(Object aChild) {
        return _child.indexOf(aChild);
    }

    public DadNode dgetChildOfName(String name) {
        return d_childNameMap == null ? null : (DadNode) d_childNameMap
                .get(name);
    }

    protected void unbuildDesignTime() {
        d_childNameMap = null;
    }

    protected void buildDesignTime1PostChildren() {
        int childCount = _child.size();
        // The map is rebuilt from scratch each time, sized to the child count.
        d_childNameMap = new HashMap<String, ChildType>(childCount);
        for (int i = 0; i < childCount; i++) {
            ChildType ct = _child.get(i);
            // On a repeated name, put keeps the later child and returns the earlier one, and both
            // are flagged. For names a, b, a: the first a and b are set false, then the second a
            // flags itself and the first a as duplicates.
            ChildType duplicate = d_childNameMap.put(ct.getName().toString(),
                    ct);
            if (duplicate != null) {
                ct.setNameIsDuplicate(true);
                duplicate.setNameIsDuplicate(true);
            } else {
                ct.setNameIsDuplicate(false);
            }
        }
    }

    // ----------------- RunTime Methods ----------------

    protected void unbuildRunTime() {
        r_compositorType = 0;
        r_childNames = null;
    }

    protected void buildRunTime() {
        // Requires a non-null compositor, or asInt throws NullPointerException.
        r_compositorType = _compositor.asInt();
        r_childNames = new String[getChildCount()];
        // Each slot is written by its own index, so the backward loop gives the same array as a
        // forward one.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            ChildType child = getChild(i);
            r_childNames[i] = child.getName().toString();
        }
    }

    /**
     * Gets the index of the child with the given name, or -1 if there is no
     * such child.
     */
    public final int rgetChildIndexForName(String name) {
        // A linear scan over the names captured at build time; renames after buildRunTime are not
        // seen until it runs again, and a null name yields -1.
        for (int i = 0; i < r_childNames.length; i++) {
            if (r_childNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public final int rgetCompositorType() {
        return r_compositorType;
    }

    // ----------------- Misc Methods ----------------

    /**
     * @return true if index is valid for inserting a child into the list
     */
    public boolean canInsert(int index) {
        // An index equal to the child count is allowed and means append.
        return index <= dgetChildCount();
    }

    /**
     * @return true if an item can be added to the end of the list
     */
    public boolean canAppend() {
        return true;
    }

    /**
     * @return true if index is valid for removing a child from the list
     */
    public boolean canDelete(int index) {
        return index < dgetChildCount();
    }

    /**
     * Returns the backing list itself, so changes made through it skip the containing-object link
     * and the notifications that the add and remove methods perform.
     */
    public List<ChildType> getChildren() {
        return _child;
    }
}
