/*
 * Presents a base complex content followed by this extension's own additional children as one
 * combined child list. Only the additional children are stored and edited here, using the same
 * attach-and-notify pattern as a plain complex content. buildExtension caches the base children
 * and indexes the additional children by name. After that, combined index i refers to a base child
 * when i is below d_baseChildCount, and to additional child i - d_baseChildCount otherwise.
 * buildRunTime then takes the compositor from the base and records the names of all children.
 * DefinitionTree exposes the additional children alone.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplexTypeExtension extends ConfigObject implements
        ComplexContentInterface {

    /**
     * The only child list this object owns and saves; base children are borrowed from
     * d_baseComplex.
     */
    private List<ChildType> _additionalChild;

    /**
     * Tree Navigation: Set by buildExtension.
     */
    private ComplexContentInterface d_baseComplex;

    /**
     * Tree Navigation: Cached from d_baseComplex for convenient access.
     */
    private DadNode[] d_baseChildren;

    /**
     * Tree Navigation: Cached from d_baseComplex for convenient access.
     */
    private int d_baseChildCount;

    /**
     * Tree Navigation: Number of childs of this node only.
     */
    private int d_additionalChildCount;

    /**
     * Tree Navigation: Total number of children, base + additional.
     */
    private int d_childCount;

    /**
     * Tree Navigation: Maps of names corresponding to additional children.
     */
    private Map<String, ChildType> d_additionalChildNameMap;

    /**
     * List of child names, indexed by child position. Both base and
     * additional children are included.
     */
    private String[] r_childNames;

    /**
     * Runtime: Compositor definition for our children, taken directly from base
     * type. Ie we don't allow the compositor value to be changed in the
     * extension class.
     */
    private int r_compositorType;

    /**
     * Runtime: True if any child has a minOccurs of zero.
     */
    private boolean r_choiceCanBeEmpty;

    /**
     * The index is relative to the additional list, not to the combined base-plus-additional
     * numbering.
     */
    public ChildType getAdditionalChild(int index) {
        return (_additionalChild.get(index));
    }

    public int getAdditionalChildCount() {
        return (_additionalChild.size());
    }

    public int indexOfAdditionalChild(ChildType aValue) {
        return (_additionalChild.indexOf(aValue));
    }

    /**
     * Reports the new last position of the additional list, e.g. index 0 for the first additional
     * child, whatever the base count.
     */
    public void addAdditionalChild(ChildType aValue, ConfigUpdater originator) {

        if (aValue != null) {
            _additionalChild.add(aValue);
            aValue.setContainingObject(this, "AdditionalChild");
            setChildState(aValue);
            fireInsertedNotification("AdditionalChild",
                    getAdditionalChildCount() - 1, aValue, originator);
        } else {
            throw (new IllegalArgumentException("Cannot add a null value to a list"));
        }
    }

    /**
     * Positions run from 0 to the additional count inclusive, as List.add allows.
     */
    public void addAdditionalChild(int index, ChildType aValue,
            ConfigUpdater originator) {

        if (aValue != null) {
            _additionalChild.add(index, aValue);
            aValue.setContainingObject(this, "AdditionalChild");
            setChildState(aValue);
            fireInsertedNotification("AdditionalChild", index, aValue,
                    originator);
        } else {
            throw (new IllegalArgumentException("Cannot add a null value to a list"));
        }
    }

    public void removeAdditionalChild(int index, ConfigUpdater originator) {
        // The old child is finished before removal and is sent with the deletion notification.
        ChildType existing = getAdditionalChild(index);
        if (existing != null) {
            existing.finished();
        }
        _additionalChild.remove(index);
        if (existing != null) {
            fireDeletedNotification("AdditionalChild", index, existing,
                    originator);
        }
    }

    /**
     * Finds the target by equals, then removes it by index.
     */
    public void removeAdditionalChild(ChildType target, ConfigUpdater originator) {
        int index = _additionalChild.indexOf(target);

        if (index == -1) {
            throw (new IllegalArgumentException("target object not present"));
        } else {
            removeAdditionalChild(index, originator);
        }
    }

    /**
     * The old child is finished, the new one attached, and both are carried in the change
     * notification.
     */
    public void setAdditionalChild(int index, ChildType aValue,
            ConfigUpdater originator) {

        if (aValue != null) {
            ChildType existing = getAdditionalChild(index);
            if (existing != null) {
                existing.finished();
            }
            _additionalChild.set(index, aValue);
            aValue.setContainingObject(this, "AdditionalChild");
            setChildState(aValue);
            fireChangedNotification("AdditionalChild", index, existing,
                    aValue, originator);
        } else {
            throw (new IllegalArgumentException(
                    "Cannot set a null value in a list"));
        }
    }

    public void replaceAdditionalChild(ChildType oldValue, ChildType newValue,
            ConfigUpdater originator) {

        // The null check runs before the lookup, so null fails even when oldValue is missing.
        if (newValue == null) {
            throw (new IllegalArgumentException(
                    "Cannot replace a value in a list with null"));
        }

        int index = _additionalChild.indexOf(oldValue);

        if (index == -1) {
            throw (new IllegalArgumentException("target object not present"));
        }

        setAdditionalChild(index, newValue, originator);
    }

    public void resequenceAdditionalChild(int oldIndex, int newIndex,
            ConfigUpdater originator) {

        // newIndex counts positions after removal: [A,B,C] moved from 0 to 2 becomes [B,C,A].
        ChildType oldValue = _additionalChild.remove(oldIndex);
        _additionalChild.add(newIndex, oldValue);

        fireResequencedNotification("AdditionalChild", oldIndex, oldValue,
                newIndex, oldValue, originator);
    }

    // --------- [CONFIGUPDATABLE] Section for UpdatableScalar and
    // Aggregate implementations ---------

    /**
     * Initialize this new instance.
     */

    public void init() {
        // Only the owned list is created; navigation and runtime fields keep their defaults until
        // the build methods run.
        _additionalChild = new ArrayList<ChildType>();
    }

    // --------------- [CONFIGUPDATABLE] Section for
    // ConfigNode/ConfigDecodable implementations ----------------

    protected void endConstructionImpl(ConfigDecodableDecoder decoder,
            ConfigDecodable parent) throws ConfigFileStructureException {
        // The superclass finishes first; then only the AdditionalChild field is completed from the
        // local descriptors.
        super.endConstructionImpl(decoder, parent);
        endConstruction(
                ComplexTypeExtensionDescriptorsHolder.DESCRIPTORS_CONTAINER
                        .getLocalDescriptors(),
                ComplexTypeExtensionDescriptorsHolder.DESCRIPTORS_CONTAINER
                        .getLocalDescriptorsOffset(), false, this);
    }

    /**
     * This class just exists to defer building the field descriptors until they
     * are required.
     */
    private static class ComplexTypeExtensionDescriptorsHolder {
        /**
         * Built on first access to the holder, because the JVM initializes a nested class lazily.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
                ComplexTypeExtension.class, null,
                makeComplexTypeExtensionDescriptors(), null);
    }

    /**
     * Create field descriptors belonging just to this class and its parent
     * classes. WARNING: use {@link #getComplexTypeExtensionDescriptors} to use
     * these.
     */
    private static Collection<XMLFieldDescriptor> makeComplexTypeExtensionDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        // No compositor field is declared, since the compositor is read from the base content.
        l.add(new XMLFieldDescriptor("AdditionalChild", "tmd:ChildType",
                XMLFieldDescriptor.ELEMENT_REP, 0, -1));
        return l;
    }

    /**
     * Gets the descriptors for this class and all its ancestral classes.
     */
    protected static OrderedXMLFieldDescriptors getComplexTypeExtensionDescriptors() {
        return ComplexTypeExtensionDescriptorsHolder.DESCRIPTORS_CONTAINER
                .getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getComplexTypeExtensionDescriptors();
    }

    protected ConfigObject[] getFieldValuesOfTypeNested() {
        // Only additional children are gathered, following the superclass's nested values; a
        // result that is already a ConfigObject array is returned as is, and anything else is
        // copied.
        Object list = super.getFieldValuesOfTypeNested();
        if (_additionalChild.size() > 0) {
            list = LazyList.add(list, _additionalChild);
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
        // do not collect fields from complexcontentinterface, these are
        // "derived", ie not specifically intended to support additions/removal
        // etc and therefore should not be saved seperately
    }

    // ----------------- Tree Navigation & Building ----------------

    @Override
    protected void unbuildDesignTime() {
        // Resets every cached navigation value, so the combined view reports zero children and
        // dgetChildOfName returns null until buildExtension runs.
        d_baseComplex = null;
        d_baseChildren = null;
        d_additionalChildNameMap = null;
        d_baseChildCount = 0;
        d_additionalChildCount = 0;
        d_childCount = 0;
    }

    @Override
    protected void buildDesignTime1PostChildren() {
        // only clears the state here; buildExtension fills it in later
        unbuildDesignTime();
    }

    /**
     * With a null base, only d_baseComplex is cleared; counts, caches and the name map keep their
     * earlier values, which are zero or null after unbuildDesignTime.
     */
    protected void buildExtension(ComplexContentInterface baseComplex) {
        d_baseComplex = baseComplex;
        if (d_baseComplex != null) {
            d_baseChildCount = d_baseComplex.dgetChildCount();
            // A snapshot of the base children: later changes to the base appear only after
            // buildExtension runs again.
            d_baseChildren = new DadNode[d_baseChildCount];
            for (int i = 0; i < d_baseChildCount; i++) {
                d_baseChildren[i] = d_baseComplex.dgetChild(i);
            }
            d_additionalChildCount = getAdditionalChildCount();
            d_additionalChildNameMap = new HashMap<String, ChildType>();
            for (int i = 0; i < d_additionalChildCount; i++) {
                ChildType ct = getAdditionalChild(i);
                // A name already used by a base child is flagged and kept out of the map, so a
                // name lookup resolves to the base child. For base x and additional x, y, y: x is
                // flagged, the first y starts unflagged, and the second y flags both y children.
                if (d_baseComplex.dgetChildOfName(ct.getName().toString()) != null) {
                    ct.setNameIsDuplicate(true);
                } else {
                    ChildType duplicate = d_additionalChildNameMap
                            .put(ct.getName().toString(), ct);
                    if (duplicate != null) {
                        ct.setNameIsDuplicate(true);
                        duplicate.setNameIsDuplicate(true);
                    } else {
                        ct.setNameIsDuplicate(false);
                    }
                }
            }
            // For example, 3 base and 2 additional children give a combined count of 5.
            d_childCount = d_baseChildCount + d_additionalChildCount;
        }
    }

    // ----------- RunTime Methods -----------

    @Override
    protected void unbuildRunTime() {
        r_compositorType = 0;
        r_choiceCanBeEmpty = false;
        r_childNames = null;
    }

    @Override
    protected void buildRunTime() {
        // Needs a non-null base from buildExtension; a ComplexContentType base sets the value it
        // returns here in its own buildRunTime.
        r_compositorType = d_baseComplex.rgetCompositorType();
        r_choiceCanBeEmpty = false;
        r_childNames = new String[dgetChildCount()];
        for (int i = dgetChildCount() - 1; i >= 0; i--) {
            DadNode child = dgetChild(i);
            r_childNames[i] = child.getName().toString();
            // Any child with minOccurs 0, base or additional, makes this true; minOccurs values 1,
            // 0, 1 give true.
            r_choiceCanBeEmpty |= child.getMinOccurs().getValue() == 0;
        }
    }

    // ---- additional methods available when not Virtual

    /**
     * Gets the number of children owned by my base complex type.
     */
    public int dgetBaseChildCount() {
        return d_baseChildCount;
    }

    // ----------------- Misc Methods ----------------

    public ConfigObject getDefiningConfigObject() {
        return this;
    }

    public Compositor dgetCompositor() {
        // Compositor edits are not possible here; the value is always read from the base, or is
        // null without one.
        return d_baseComplex == null ? null : d_baseComplex.dgetCompositor();
    }

    public int dgetChildCount() {
        return d_childCount;
    }

    public int dgetIndexOfChild(Object aChild) {
        // Base children match by identity, additional children by equals; additional index j maps
        // to j + d_baseChildCount, so with 3 base children, additional index 1 becomes 4.
        for (int i = 0; i < d_baseChildCount; i++) {
            if (aChild == d_baseChildren[i]) {
                return i;
            }
        }
        int j = -1;
        if (aChild instanceof ChildType) {
            j = indexOfAdditionalChild((ChildType) aChild);
        }
        return j == -1 ? -1 : j + d_baseChildCount;
    }

    public DadNode dgetChild(int index) {
        // With 2 base children, index 3 reads additional child 1; d_baseChildCount is the cached
        // count, not a live one.
        return index < d_baseChildCount ? d_baseChildren[index]
                : getAdditionalChild(index - d_baseChildCount);
    }

    public DadNode dgetChildOfName(String childName) {
        // Without a base, null is returned even for additional child names.
        if (d_baseComplex == null) {
            return null;
        }
        // Base names take precedence over additional names.
        DadNode child = d_baseComplex.dgetChildOfName(childName);
        if (child == null) {
            child = (DadNode) d_additionalChildNameMap.get(childName);
        }
        return child;
    }

    public boolean canInsert(int index) {
        // Only the additional region, including its end, accepts inserts: with 2 base and 4 total
        // children, indexes 2 to 4 are allowed.
        return index >= d_baseChildCount && index <= dgetChildCount();
    }

    public boolean canAppend() {
        return true;
    }

    public boolean canDelete(int index) {
        // With 2 base and 4 total children, only indexes 2 and 3 can be deleted.
        return index >= d_baseChildCount && index < dgetChildCount();
    }

    /**
     * Appends go after all base children; the cached counts such as d_childCount change only when
     * buildExtension runs again.
     */
    public void addChild(ChildType child, ConfigUpdater originator) {
        addAdditionalChild(child, originator);
    }

    public void addChild(int index, ChildType child, ConfigUpdater originator) {
        // Combined indexes are translated to additional positions: with 2 base children, combined
        // index 3 becomes additional index 1.
        if (index < d_baseChildCount) {
            throw new IllegalArgumentException(
                    "cannot insert an additional child inbetween children of base type");
        }
        addAdditionalChild(index - d_baseChildCount, child, originator);
    }

    public void removeChild(int index, ConfigUpdater originator) {
        // Base children cannot be removed; the rest of the range check is left to the List.
        if (index < d_baseChildCount) {
            throw new IllegalArgumentException(
                    "cannot remove a child of base type");
        }
        removeAdditionalChild(index - d_baseChildCount, originator);
    }

    public int rgetChildIndexForName(String name) {
        // Reads at most d_childCount names, which is the length given to r_childNames in
        // buildRunTime.
        for (int i = 0; i < d_childCount; i++) {
            if (r_childNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public int rgetCompositorType() {
        return r_compositorType;
    }

    /**
     * Returns a new view on each call that lists only the additional children, indexed from 0.
     */
    ComplexContentInterface dgetDefinitionCci() {
        return new DefinitionTree();
    }

    private class DefinitionTree extends VirtualComplexContentAdapter {
        public DadNode dgetChild(int index) {
            return ComplexTypeExtension.this.getAdditionalChild(index);
        }

        public int dgetChildCount() {
            return ComplexTypeExtension.this.getAdditionalChildCount();
        }

        public DadNode dgetChildOfName(String name) {
            // Uses the map built by buildExtension, so names that clash with base children are not
            // present.
            return (DadNode) d_additionalChildNameMap.get(name);
        }

        public Compositor dgetCompositor() {
            return ComplexTypeExtension.this.dgetCompositor();
        }

        public int dgetIndexOfChild(Object aChild) {
            return _additionalChild.indexOf(aChild);
        }

        public int rgetChildIndexForName(String name) {
            // Compares the current names via strequals instead of the runtime array, so it does
            // not depend on buildRunTime.
            int size = ComplexTypeExtension.this.getAdditionalChildCount();
            for (int i = 0; i < size; i++) {
                if (ComplexTypeExtension.this.getAdditionalChild(i).getName()
                        .strequals(name)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public ConfigObject getDefiningConfigObject() {
            // Reports the outer extension as the defining object, so edits made through this view
            // belong to it.
            return ComplexTypeExtension.this;
        }
    }
}
