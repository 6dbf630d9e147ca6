/*
 * Holds a lookup table as an ordered list of TableEntry children, plus optional input and output
 * PropertyDefinitions, two labels and a bidirectional flag, and fires a change notification naming
 * the field on each edit. Edits come in pairs, a notifying method and a NoNotification variant,
 * and both go through protected underscore helpers that attach the child to this table. The
 * effective key and value types come from a meta definition when one is set, else from the
 * declared definition, else from a string default; changing a meta type resyncs the entries. A
 * design-time build counts keys for duplicate checks and drops the cached lookup, which getLookup
 * later rebuilds as a nested map snapshot.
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
import com.zenvavio.transformer.lookup.IDiscoverKeys;
import com.zenvavio.transformer.lookup.IDiscoverKeysAndValues;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.lookup.ILookupKeysAndValues;
import com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditorManager;
import com.zenvavio.transformer.tbeans.propertyeditors.StringBasedPropertyEditor;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.util.Factory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Logical specification of a static lookup table which can be
 * dereferenced from architectural nodes.
 */
public class LookupTable extends ConfigObject {

    /**
     * Ordered children; null elements can be stored, but they are not attached to this table and
     * are skipped when a finished() call is due.
     */
    private List<TableEntry> _tableEntries;

    private boolean _bidirectional;
    private String _inLabel;
    private String _outLabel;

    private PropertyDefinition _inputDefinition;
    /**
     * When non-null this takes precedence over _inputDefinition in getEffectiveInputDefinition; it
     * is only set through setInputMetaPropertyDefinition and fires no notification.
     */
    private PropertyDefinition _inputMetaDefinition; // only meta defns - must have a type
    private PropertyDefinition _outputDefinition;
    private PropertyDefinition _outputMetaDefinition; // only meta defns - must have a type

    /**
     * Shared default returned when no input definition exists; getInputDefinition compares by
     * identity against it, so callers see null rather than this object.
     */
    private static final PropertyDefinition INPUT_STRING_DEFINITION
        = PropertyDefinition.createDefinition("inType", "string");

    private static final PropertyDefinition OUTPUT_STRING_DEFINITION
        = PropertyDefinition.createDefinition("outType", "string");

    /**
     * Cached snapshot built by getLookup; it reflects the entries as they were when it was built
     * and is discarded only by buildDesignTime1PostChildren and unbuildDesignTime.
     */
    private ILookupKeys<Object> d_snapshotMap = null;

    /**
     * Optional hook run from validate during the design-time build; it is given the whole table.
     */
    private Function<LookupTable, Boolean> customValidator;

    private void validate() {
        // runs the custom validator, if one has been provided
        if (customValidator != null) {
            customValidator.apply(this);
        }
    }

    /**
     * Returns the TableEntry at the specified index.
     * @param index the index of the TableEntry object to return
     */
    public TableEntry getTableEntry(int index) {
        return _tableEntries.get(index);
    }

    /**
     * Returns the number of TableEntry objects in the list.
     */
    public int getTableEntryCount() {
        return _tableEntries.size();
    }

    public Stream<TableEntry> stream() {
        return this._tableEntries.stream();
    }

    /**
     * Returns the index of the given TableEntry object, or -1 if
     * it is not found.  Equality is defined by equals() of the entries.
     */
    public int indexOfTableEntry(TableEntry aValue) {
        return _tableEntries.indexOf(aValue);
    }


    public void addTableEntry(TableEntry aValue, ConfigUpdater originator) {
        _addTableEntry(aValue, originator, true);
    }

    public void addTableEntryNoNotification(TableEntry aValue, ConfigUpdater originator) {
        _addTableEntry(aValue, originator, false);
    }

    /**
     * Appends; the entry is attached to this table under the field name TableEntry before the
     * notification so listeners see it already parented.
     */
    protected void _addTableEntry(TableEntry aValue, ConfigUpdater originator, boolean notification) {
        _tableEntries.add(aValue);
        if (aValue != null) {
            aValue.setContainingObject(this, "TableEntry");
            setChildState(aValue);
        }
        // The new entry sits at the last position, so count minus one is its index.
        fireInsertedNotification("TableEntry", getTableEntryCount()-1, aValue, originator, notification);
    }

    public void addTableEntry(int index, TableEntry aValue, ConfigUpdater originator) {
        _addTableEntry(index, aValue, originator, true);
    }

    public void addTableEntryNoNotification(int index, TableEntry aValue, ConfigUpdater originator) {
        _addTableEntry(index, aValue, originator, false);
    }

    protected void _addTableEntry(int index, TableEntry aValue, ConfigUpdater originator, boolean notification) {
        // Inserting shifts later entries up, so an insert at 1 into [A,B] gives [A,X,B].
        _tableEntries.add(index, aValue);
        if (aValue != null) {
            aValue.setContainingObject(this, "TableEntry");
            setChildState(aValue);
        }
        fireInsertedNotification("TableEntry", index, aValue, originator, notification);
    }

    public void removeTableEntry(int index, ConfigUpdater originator) {
        _removeTableEntry(index, originator, true);
    }

    public void removeTableEntryNoNotification(int index, ConfigUpdater originator) {
        _removeTableEntry(index, originator, false);
    }

    /**
     * Calls finished() on the outgoing entry before removing it from the list; an index out of
     * range fails in getTableEntry before anything changes.
     */
    protected void _removeTableEntry(int index, ConfigUpdater originator, boolean notification) {
        TableEntry existing = getTableEntry(index);
        if (existing != null) existing.finished();
        _tableEntries.remove(index);
        // The deletion notification is suppressed when the removed slot held null, even on the
        // notifying path.
        fireDeletedNotification("TableEntry", index, existing, originator, (existing != null) && notification);
    }

    public void removeTableEntry(TableEntry target, ConfigUpdater originator) {
        // Lookup uses equals(), so the first equal entry is the one removed.
        int index = _tableEntries.indexOf(target);
        if (index == -1)
            throw new IllegalArgumentException("target object not present");
        removeTableEntry(index, originator);
    }

    public void setTableEntry(int index, TableEntry aValue, ConfigUpdater originator) {
        _setTableEntry(index, aValue, originator, true);
    }

    public void setTableEntryNoNotification(int index, TableEntry aValue, ConfigUpdater originator) {
        _setTableEntry(index, aValue, originator, false);
    }

    protected void _setTableEntry(int index, TableEntry aValue, ConfigUpdater originator, boolean notification) {
        // The replaced entry is finished before the new one takes its slot and is attached, and
        // both are passed to the change notification.
        TableEntry existing = getTableEntry(index);
        if (existing != null) existing.finished();
        _tableEntries.set(index, aValue);
        if (aValue != null) {
            aValue.setContainingObject(this, "TableEntry");
            setChildState(aValue);
        }
        fireChangedNotification("TableEntry", index, existing, aValue, originator, notification);
    }

    public void replaceTableEntry(TableEntry oldValue, TableEntry newValue, ConfigUpdater originator) {
        int index = _tableEntries.indexOf(oldValue);
        if (index == -1)
            throw new IllegalArgumentException("target object not present");
        setTableEntry(index, newValue, originator);
    }

    /**
     * newIndex counts positions after the removal, so for [A,B,C] moving 0 to 2 gives [B,C] and
     * then [B,C,A]; no finished() or re-parenting happens since the same object stays.
     */
    public void resequenceTableEntry(int oldIndex, int newIndex, ConfigUpdater originator) {
        TableEntry oldValue = _tableEntries.remove(oldIndex);
        _tableEntries.add(newIndex, oldValue);
        fireResequencedNotification("TableEntry", oldIndex, oldValue, newIndex, oldValue, originator);
    }


    public PropertyDefinition getInputDefinition() {
        // Returns a meta definition or a declared one; only the built-in string default maps to
        // null.
        PropertyDefinition result = getEffectiveInputDefinition();
        return (result == INPUT_STRING_DEFINITION) ? null : result;
    }

    public void setInputDefinition(PropertyDefinition aValue, ConfigUpdater originator) {
        // The old definition is finished before the new one is attached; passing null clears it,
        // and the effective type then falls back to the meta definition or the string default.
        PropertyDefinition existing = _inputDefinition;
        if (existing != null) existing.finished();
        _inputDefinition = aValue;
        if (aValue != null) {
            aValue.setContainingObject(this, "InputDefinition");
            setChildState(aValue);
        }
        fireChangedNotification("InputDefinition", -1, existing, aValue, originator);
    }

    public PropertyDefinition getOutputDefinition() {
        PropertyDefinition result = getEffectiveOutputDefinition();
        return (result == OUTPUT_STRING_DEFINITION) ? null : result;
    }

    public void setOutputDefinition(PropertyDefinition aValue, ConfigUpdater originator) {
        PropertyDefinition existing = _outputDefinition;
        if (existing != null) existing.finished();
        _outputDefinition = aValue;
        if (aValue != null) {
            aValue.setContainingObject(this, "OutputDefinition");
            setChildState(aValue);
        }
        fireChangedNotification("OutputDefinition", -1, existing, aValue, originator);
    }

    public boolean getBidirectional() {
        return _bidirectional;
    }

    public void setBidirectional(boolean aValue, ConfigUpdater originator) {
        // Fires with old and new values even when they are equal.
        boolean existing = getBidirectional();
        _bidirectional = aValue;
        fireChangedNotification("bidirectional", -1, existing, aValue, originator);
    }

    public String getInLabel() {
        return _inLabel;
    }

    public void setInLabel(String aValue, ConfigUpdater originator) {
        String existing = getInLabel();
        _inLabel = aValue;
        fireChangedNotification("inLabel", -1, existing, aValue, originator);
    }

    public String getOutLabel() {
        return _outLabel;
    }

    public void setOutLabel(String aValue, ConfigUpdater originator) {
        String existing = getOutLabel();
        _outLabel = aValue;
        fireChangedNotification("outLabel", -1, existing, aValue, originator);
    }


    @Override
    public void init() {
        // Resets every field to its empty state; meta definitions and the snapshot are not
        // restored from anywhere else.
        _tableEntries = new ArrayList<TableEntry>();
        _bidirectional = false;
        _inLabel = null;
        _outLabel = null;

        _inputDefinition = null;
        _inputMetaDefinition = null;
        _outputDefinition = null;
        _outputMetaDefinition = null;
    }

    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        // Completes decoding using only the descriptors declared locally for this class, starting
        // at their offset in the full ordered descriptor set.
        endConstruction(LookupTableDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), LookupTableDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    /**
     * Holder class so the descriptor container is built the first time it is used rather than when
     * LookupTable loads, as the Java class initialisation rules guarantee.
     */
    private static class LookupTableDescriptorsHolder{
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER;

        static{
            DESCRIPTORS_CONTAINER = new DescriptorsContainer(LookupTable.class, null, makeLookupTableDescriptors(), null);
        }
    }

    /**
     * Declares the XML shape: the two definitions and the table entries are child elements, while
     * the flag and the two labels are attributes.
     */
    private static Collection<XMLFieldDescriptor> makeLookupTableDescriptors(){
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        l.add(new XMLFieldDescriptor("InputDefinition", "tmd:PropertyDefinition", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        l.add(new XMLFieldDescriptor("OutputDefinition", "tmd:PropertyDefinition", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        l.add(new XMLFieldDescriptor("TableEntry", "tmd:TableEntry", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
        l.add(new XMLFieldDescriptor("bidirectional", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        l.add(new XMLFieldDescriptor("inLabel", "xs:string", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        l.add(new XMLFieldDescriptor("outLabel", "xs:string", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getLookupTableDescriptors(){
        return LookupTableDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
    protected OrderedXMLFieldDescriptors getDescriptors(){
        return getLookupTableDescriptors();
    }

    /**
     * Get all child nested objects as a linear array.
     */
    @Override
    protected ConfigObject[] getFieldValuesOfTypeNested() {
        // Starts from the inherited nested objects and then appends the input definition, the
        // output definition and the entry list, in that order, skipping each when absent or empty.
        Object list = super.getFieldValuesOfTypeNested();
        if (_inputDefinition != null)
            list = LazyList.add(list, _inputDefinition);
        if (_outputDefinition != null)
            list = LazyList.add(list, _outputDefinition);
        if (! _tableEntries.isEmpty())
            list = LazyList.add(list, _tableEntries);
        int size = LazyList.size(list);
        // No children at all returns the shared empty array instead of allocating.
        if (size == 0)
            return EMPTY_NESTEDOBJ_ARRAY;
        // If LazyList already produced a ConfigObject array it is returned as is; otherwise the
        // elements are copied out one by one.
        if (list instanceof ConfigObject[])
            return (ConfigObject[]) list;
        ConfigObject[] nested = new ConfigObject[size];
        for (int i = 0; i < size; i++)
           nested[i] = (ConfigObject)LazyList.get(list, i);
        return nested;
    }

    /**
     * Applies the default labels where none have been set.
     */
    public void applyDefaults() {
        // Sets the fields directly, so no change notification is fired for the defaults.
        if (_inLabel == null)
            _inLabel = "In";
        if (_outLabel == null)
            _outLabel = "Out";
    }

    /**
     * Returns the PropertyDefinition which represents either a declared inputDefinition
     * or a string (if not explicitly provided).
     */
    public PropertyDefinition getEffectiveInputDefinition() {
        // Precedence is meta definition, then declared definition, then the string default, so the
        // result is never null.
        if (_inputMetaDefinition == null)
            return ((_inputDefinition == null)
                   ? INPUT_STRING_DEFINITION
                   : _inputDefinition);
        else
            return _inputMetaDefinition;
    }

    /**
     * Returns the PropertyDefinition which represents either a declared outputDefinition
     * or a string (if not explicitly provided).
     */
    public PropertyDefinition getEffectiveOutputDefinition() {
        if (_outputMetaDefinition == null)
            return ((_outputDefinition == null)
                   ? OUTPUT_STRING_DEFINITION
                   : _outputDefinition);
        else
            return _outputMetaDefinition;
    }

    /**
     * Set the inputMetaDefinition for this Table.
     */
    public void setInputMetaPropertyDefinition(PropertyDefinition def) {
        // Assignment and resync happen only when the type actually changes; a def of the same type
        // as the current effective one is not stored. Passing null always counts as a change, so
        // clearing resyncs the entries.
        if (typeChangeIsSignificant(def, getEffectiveInputDefinition())) {
            _inputMetaDefinition = def;
            syncPropertyTypes();
        }
    }

    /**
     * Set the outputMetaDefinition for this Table.
     */
    public void setOutputMetaPropertyDefinition(PropertyDefinition def) {
        // Same rule as the input side: a type-equal def is ignored, null clears the meta
        // definition and forces a resync of every entry.
        if (typeChangeIsSignificant(def, getEffectiveOutputDefinition())) {
            _outputMetaDefinition = def;
            syncPropertyTypes();
        }
    }

    /**
     * This method is called when an input or output metadefinition has
     * changed.  It causes the IN and OUT for each entry to have their
     * types revised.
     */
    private void syncPropertyTypes() {
        // Each entry re-derives its In and Out types from the table's effective definitions, then
        // checkProblems re-evaluates the table.
        for (TableEntry te : _tableEntries)
            te.syncPropertyTypes();
        checkProblems();
    }

    /**
     * This method is used to see if changing newDef vs. existingDef will cause
     * a change to value of one of the TableEntry values.  This method requires
     * that existingDef is already non-null, but newDef MAY be null.
     */
    private boolean typeChangeIsSignificant
        (PropertyDefinition newDef, PropertyDefinition existingDef)
        throws IllegalArgumentException
    {
        assert existingDef != null;
        // Null means falling back from the meta definition, which is always treated as a change.
        if (newDef == null)
            return true; // defaulting always changes the effective definition
        String newType      = newDef.getType().toString();
        String existingType = existingDef.getType().toString();
        // Types are compared by their string forms, so "string" against "string" returns false and
        // nothing is resynced.
        if (newType.equals(existingType))
            return false;
        // Different types can only be switched between simple types.
        try {
            // Both old and new types must resolve to a string-based editor; otherwise an
            // IllegalStateException (old type) or IllegalArgumentException (new type) escapes and
            // the caller stores nothing.
            PropertyEditor existingEd
                = PropertyEditorManager.getUtilityEditor(existingType);
            if (! (existingEd instanceof StringBasedPropertyEditor))
                throw new IllegalStateException
                    ("Can only change type if existing is Simple");
            PropertyEditor newEd
                = PropertyEditorManager.getUtilityEditor(newType);
            if (! (newEd instanceof StringBasedPropertyEditor))
                throw new IllegalArgumentException
                    ("Can only change type if new is Simple");
            return true;
        }
        catch (Factory.FactoryFailureException e) {
            // Editor lookup failures are rethrown unchecked, so the setter aborts without changing
            // state.
            throw new RuntimeException(e);
        }
    }

    /**
     * Performs tests which detect errors in this node alone, including
     * checking for duplicate keys (and duplicate values when bidirectional).
     */
    protected void buildDesignTime1PostChildren() {
        // Counts how often each non-null In value occurs; for In values a, b, a it ends as {a=2,
        // b=1}.
        Map<Object, Integer> inCounts = new HashMap<Object, Integer>();
        // Out values are counted only for bidirectional tables, since only then must they be
        // unique too; otherwise null is passed on.
        Map<Object, Integer> outCounts = (getBidirectional()
                                         ? new HashMap<Object, Integer>()
                                         : null);
        // The loop runs from the end, which has no effect on the totals.
        for (int i = getTableEntryCount() - 1; i >= 0; i--) {
            TableEntry tableEntry = getTableEntry(i);
            Object in = tableEntry.getIn();
            if (in != null) {
                Integer count = inCounts.get(in);
                if (count == null)
                    count = 1;
                else
                    count++;
                inCounts.put(in, count);
            }
            if (outCounts != null) {
                Object out = tableEntry.getOut();
                if (out != null) {
                    Integer count = outCounts.get(out);
                    if (count == null)
                        count = 1;
                    else
                        count++;
                    outCounts.put(out, count);
                }
            }
        }
        validate();
        for (int i = getTableEntryCount() - 1; i >= 0; i--) {
            // Counting must finish before this loop so each entry sees the totals for the whole
            // table.
            getTableEntry(i).checkForDuplicates(inCounts, outCounts);
        }
        resetChildErrorFlags();
        // Dropping the snapshot makes the next getLookup rebuild it from the entries as they are
        // now.
        d_snapshotMap = null;
    }

    /**
     * Clears the cached lookup snapshot.
     */
    protected void unbuildDesignTime() {
        d_snapshotMap = null;
    }

    /**
     * Returns a cached snapshot of the table as a lookup, built on first use
     * once the reference state allows it.
     */
    public synchronized ILookupKeys<Object> getLookup() {
        // Synchronized so concurrent callers build at most one snapshot; until the reference state
        // is TICKETY_BOO this returns null and builds nothing.
        if ((d_snapshotMap == null)
        &&  (getReferenceState() == SmartReference.TICKETY_BOO)) {
            d_snapshotMap = new MyLookupMap(this);
        }
        return d_snapshotMap;
    }

    /**
     * Returns a short fixed description, suitable for tree GUIs etc.
     */
    public String toString() { return "(table)"; }

    public void setCustomValidator(Function<LookupTable, Boolean> customValidator) {
        this.customValidator = customValidator;
    }
    /**
     * Supplies maps via four interfaces...
     * ILookupKeys<Object>,          IDiscoverKeys<Object>
     * ILookupKeysAndValues, IDiscoverKeysAndValues<Object,Object>
     */
    private static class MyLookupMap
        implements ILookupKeys<Object>, IDiscoverKeys<Object>,
                   ILookupKeysAndValues<Object,Object>, IDiscoverKeysAndValues<Object,Object> {

        /**
         * Never assigned anywhere else, so the constructor takes the one-way branch and _outToIn
         * stays null.
         */
        private boolean _bidirectional = false;
        private PropertyDefinitionSet _pDefs;

        /**
         * LinkedHashMap keeps table order; for a repeated In key the later entry's value wins but
         * the key keeps its first position, so (a,1),(a,2) gives {a=2}.
         */
        Map<Object, Object> _inToOut;
        Map<Object, Object> _outToIn;

        /**
         * Builds the maps and property definitions from the given table.
         */
        MyLookupMap(LookupTable t) {
            // Entries are copied once here; later edits to the table are not seen by this map.
            int limit = t.getTableEntryCount();
            _inToOut = new LinkedHashMap<Object, Object>(limit);
            if (_bidirectional) {
                _outToIn = new LinkedHashMap<Object, Object>(limit);
                for (int idx=0; idx<limit; idx++) {
                    TableEntry e = t.getTableEntry(idx);
                    _inToOut.put(e.getIn(),  e.getOut());
                    _outToIn.put(e.getOut(), e.getIn());
                }
            }
            else {
                for (int idx=0; idx<limit; idx++) {
                    TableEntry e = t.getTableEntry(idx);
                    _inToOut.put(e.getIn(), e.getOut());
                }
            }
            makePdefs(t);
        }

        // ----- ILookupKeysAndValues<Object,Object> methods

        public Map<Object,Object> getMap() { return _inToOut; }

        public Object getValue(Object key) {
            // An array key is reduced to its first element, so an empty array throws
            // ArrayIndexOutOfBoundsException.
            if (key instanceof Object[])
                key = ((Object[]) key)[0];
            return _inToOut.get(key);
        }

        public Class getValueClass()                     { return Object.class; }
        public Class getKeyClass()                       { return Object.class; }
        public PropertyDefinitionSet getKeyAndValuePropertyDefinitionSet() { return _pDefs; }
        /**
         * A key present in the table but mapped to a null Out value reports false.
         */
        public boolean containsKey(Object key) { return (getValue(key) != null); }

        // ----- IDiscoverKeys<Object> methods

        public Set<Object> getKeys() { return _inToOut.keySet(); }

        // ----- common code in both roles

        public void resetCache() {}

        /**
         * Builds exactly two definitions, Input then Output, each labelled from the table and
         * typed as AnySimple; only Output is marked as a destination. equals relies on this order.
         */
        private void makePdefs(LookupTable t) {
            _pDefs = new PropertyDefinitionSet();
            PropertyDefinition pdef = PropertyDefinition.createDefinition("Input", "nodespec", "The key to be used as a lookup in the table.");
            Property metaP = Property.createLabel(t.getInLabel());
            pdef.addMetaProperty(metaP, null);
            DadNodeReference dnr = new DadNodeReference();
            dnr.setBotReference("AnySimple", null);
            metaP = Property.createDadNodeRefValue("Type", dnr);
            pdef.addMetaProperty(metaP, null);
            _pDefs.addPropertyDefinition(pdef, null);

            pdef = PropertyDefinition.createDefinition("Output", "nodespec", "The destination for the located value.");
            metaP = Property.createLabel(t.getOutLabel());
            pdef.addMetaProperty(metaP, null);
            dnr = new DadNodeReference();
            dnr.setBotReference("AnySimple", null);
            metaP = Property.createDadNodeRefValue("Type", dnr);
            pdef.addMetaProperty(metaP, null);
            metaP = Property.createBooleanValue("isDestination", Boolean.TRUE);
            pdef.addMetaProperty(metaP, null);
            _pDefs.addPropertyDefinition(pdef, null);
        }

        public boolean equals(Object o) {
            if (! (o instanceof MyLookupMap))
                return false;
            MyLookupMap other = (MyLookupMap) o;

            // Test other singular things
            if (_bidirectional != other._bidirectional)
                return false;
            // Test the content of the maps
            if (! mapsAreEqual(_inToOut, other._inToOut))
                return false;
            // Both reverse maps are null when neither was built, which mapsAreEqual treats as
            // equal.
            if (! mapsAreEqual(_outToIn, other._outToIn))
                return false;
            // Property definitions are compared via their XML form
            String pstring1 = _pDefs.getPropertyDefinition(0).writeXML("D");
            String pstring2 = other._pDefs.getPropertyDefinition(0).writeXML("D");
            if (! pstring1.equals(pstring2))
                return false;
            pstring1 = _pDefs.getPropertyDefinition(1).writeXML("D");
            pstring2 = other._pDefs.getPropertyDefinition(1).writeXML("D");
            if (! pstring1.equals(pstring2))
                return false;
            return true;
        }

        public int hashCode() {
            // Based only on the entry count, so equal maps get equal hashes.
            return (_inToOut == null) ? 0 : _inToOut.size();
        }
        
        private static boolean mapsAreEqual(Map map1, Map map2) {
            // Two nulls are equal, but a null against a non-null map is not.
            if ((map1 == null) || (map2 == null))
                return ((map1 == null) && (map2 == null));
            if (map1.size() != map2.size())
                return false;
            // Values are compared with equals after looking each key of map1 up in map2, and the
            // size check above means extra keys in map2 are not possible.
            for (Object o: map1.entrySet()) {
                Map.Entry entry1 = (Map.Entry) o;
                Object value1 = entry1.getValue();
                Object value2 = map2.get(entry1.getKey());
                if (value1 == null) {
                    if (value2 != null) {
                        return false;
                    }
                }
                else {
                    if (! value1.equals(value2)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

}
