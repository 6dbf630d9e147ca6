/*
 * Sorts the repeating children of a target node in place, using up to a configured number of key
 * fields. At design time, getDynamicPropertyDefinitions adds numbered Key, Ascending and Basis
 * properties for each key, and validateConfiguration checks them. setProperties then turns those
 * properties into per-key arrays of paths, directions and comparison bases. At run time,
 * doFunction removes every child and builds a field map per child holding the child and its key
 * values. A TreeSet orders the maps, and the children are appended back in that order.
 * setProperties must run before doFunction, because doFunction reads the arrays it fills.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.binding.FieldValueHashMap;
import com.zenvavio.binding.FieldValueMap;
import com.zenvavio.binding.FieldValueMapComparator;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DeciderCall;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.dad.simpletypes.NodeSpecType;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomPath;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ActionFunction;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class SortOutput extends ActionFunction {

    /**
     * Names of the configuration properties; the per-key ones get a 1-based number appended, so
     * the second key uses "Key2", "Ascending2" and "Basis2".
     */
    private static final String PROPERTY_NAME_TARGET = "Target";
    private static final String PROPERTY_NAME_KEY_COUNT = "KeyCount";
    private static final String PROPERTY_NAME_KEY = "Key";
    private static final String PROPERTY_NAME_ASCENDING = "Ascending";
    private static final String PROPERTY_NAME_BASIS = "Basis";

    /**
     * Field names inside each per-child map; key values go under KEY plus a 0-based index, so the
     * first key is stored as "Key0" although its property is "Key1".
     */
    private static final String KEY = "Key";
    private static final String MOM_NODE = "MomNode";
    private static final String ASCENDING = "Ascending";
    private static final String DESCENDING = "Descending";
    private static final String COUNTER = "Counter";

    /**
     * Comparison bases offered for each key; the display name is both the option text shown to the
     * user and the lookup key used by getBasis.
     */
    public static enum Basis {

        BOT("Business Object"),
        CASE_SENSITIVE("Text - Case Sensitive"),
        CASE_INSENSITIVE("Text - Case Insensitive");

        private final String _name;
        /**
         * Filled by the static block rather than the constructor, because an enum constructor
         * cannot refer to the enum's own non-constant static fields.
         */
        private static Map<String, Basis> _basisMap = new HashMap<>();
        private static List<String> _nameList = new ArrayList<>();

        Basis(String name) {

            _name = name;
        }

        @Override
        public String toString() {

            return _name;
        }

        private static void addToMaps(Basis basis) {

            _basisMap.put(basis.toString(), basis);
            _nameList.add(basis.toString());
        }

        /**
         * Returns null for a name that matches no basis.
         */
        public static Basis getBasis(String name) {

            return _basisMap.get(name);
        }

        public static List<String> getNames() {

            // Returns the shared list itself, in the order the static block adds the constants.
            return _nameList;
        }

        static {

            // Runs after all three constants are constructed, so each toString already returns its
            // display name.
            addToMaps(BOT);
            addToMaps(CASE_SENSITIVE);
            addToMaps(CASE_INSENSITIVE);
        }
    }

    /**
     * True when the target itself is a simple node; each child is then its own single key value,
     * and no key path is used.
     */
    private boolean _isSimple = false;

    /* Starts with the base property definitions and adds some more */
    @Override
    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration configuration) {

        Object targetNodeSpecObj = configuration.getPropertyValue(PROPERTY_NAME_TARGET);
        NodeSpec targetNodeSpec = (targetNodeSpecObj instanceof NodeSpec ? (NodeSpec) targetNodeSpecObj : null);
        Object keysObj = configuration.getPropertyValue(PROPERTY_NAME_KEY_COUNT);
        // A simple target always gets exactly one key, whatever KeyCount says; for example,
        // KeyCount 3 with a simple target still yields keys = 1.
        boolean simple = (targetNodeSpec != null && targetNodeSpec.dIsSimple());
        Integer keys = null;

        if (simple) {
            keys = 1;
        } else if (keysObj != null && keysObj instanceof Integer) {
            keys = (Integer) keysObj;
        }

        // When the target is not simple and KeyCount is missing, not an Integer, or not above
        // zero, null is returned and no per-key properties are added.
        if (keys != null && keys > 0) {
            // we'll clone ourselves since we're about to modify the property definition set and we need a copy of the original definition set
            PropertyDefinitionSet baseDefinitionSet = (TBeanInfo) configuration.getReference().getObject();
            // The definitions are cloned so the shared base set is never modified by
            // per-configuration key properties.
            PropertyDefinitionSet newDefinitionSet = (PropertyDefinitionSet) baseDefinitionSet.cloneSelf();
            newDefinitionSet.setProject(baseDefinitionSet.getProject()); // The clone retains the reference to the actual project

            if (simple) {
                PropertyDefinition def = newDefinitionSet.getPropertyDefinition(PROPERTY_NAME_KEY_COUNT);
                // For a simple target, KeyCount is locked at 1; FixedValue is added only when
                // absent, so repeated calls do not stack duplicate meta properties.
                def.setFixed(true, null);
                Property metaP = def.getMetaProperty("FixedValue");
                if (metaP == null) {
                    metaP = Property.createIntegerValue("FixedValue", 1);
                    def.addMetaProperty(metaP, null);
                }

            }

            createProperties(targetNodeSpec, keys, newDefinitionSet);
            return newDefinitionSet;
        }

        return null;

    }

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration config) {

        NodeSpec targetNodeSpec = (NodeSpec) config.getPropertyValue(PROPERTY_NAME_TARGET);
        Integer keys = (Integer) config.getPropertyValue(PROPERTY_NAME_KEY_COUNT);

        // Returning here skips the remaining checks, so a simple target with a wrong key count
        // reports only this one problem.
        if (targetNodeSpec.dIsSimple() && keys != 1) {
            config.setPropertyUnusable(PROPERTY_NAME_KEY_COUNT, "For simple fields there can be only one key");
            return;
        }

        if (targetNodeSpec.dIsSimple()) {
            DadNode dn = targetNodeSpec.dgetDadNode();
            if (dn != null && "Binary".equals(dn.dgetEffectiveBOTName())) {
                config.setPropertyUnusable(PROPERTY_NAME_TARGET, "Simple Target must not be binary");
            }

            // The target path must address a repeat: a non-temp-variable path to a node that does
            // not itself repeat is accepted only when its context position is "[]".
            if (targetNodeSpec.getPathNodeSpec() != null
                    && targetNodeSpec.getPathNodeSpec().dgetNodeSpecTypeAsInt() != NodeSpecType.TEMP_VAR
                    && dn != null && !dn.getMaxOccurs().isRepeating()) {

                String pos = targetNodeSpec.getPathNodeSpec().getContextPosnSpec();
                if (!"[]".equals(pos)) {
                    config.setPropertyUnusable(PROPERTY_NAME_TARGET, "Target must be repeating");
                }
            }
        }

        // Key paths are checked only for complex targets, because a simple target compares the
        // child values directly and has no key paths.
        if (keys > 0) {
            if (!targetNodeSpec.dIsSimple()) {
                validateKeys(keys, config);
            }
        } else {
            config.setPropertyUnusable(PROPERTY_NAME_KEY_COUNT, "Number of Sort Keys must be positive");
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration config) {

        // The named action set supplies the resolver that binds each key path for run time.
        NamedActionSet nas = (NamedActionSet) owner.getRootObject();
        _targetNodeSpec = (NodeSpec) config.getPropertyValue(PROPERTY_NAME_TARGET);
        _isSimple = _targetNodeSpec.dIsSimple();
        _keyCount = (Integer) config.getPropertyValue(PROPERTY_NAME_KEY_COUNT);

        if (_keyCount != null && _keyCount > 0) {

            // The arrays are indexed from 0 while property names count from 1, so element i is
            // read from "Key" + (i + 1).
            _asc = new Boolean[_keyCount];
            _basis = new Basis[_keyCount];
            _key = new Path[_keyCount];

            for (int i = 0; i < _keyCount; i++) {

                Path designtimePath = (Path) config.getPropertyValue(PROPERTY_NAME_KEY + (i + 1));
                if (designtimePath != null) {

                    // The design-time path is copied by reparsing its text and is then bound to
                    // the same context node with the run-time resolver, so the configured Path
                    // object itself is left unbound.
                    Path runtimePath = new Path(designtimePath.toString());
                    runtimePath.setContextNode(designtimePath.getContextNode(), nas.getPathSpecificationResolver(true, owner));

                    _key[i] = runtimePath;
                }

                OptionPropertyValue val = (OptionPropertyValue) config.getPropertyValue(PROPERTY_NAME_ASCENDING + (i + 1));
                // Any option value other than "Ascending" sorts that key descending.
                _asc[i] = val.getValue().equals(ASCENDING);

                val = (OptionPropertyValue) config.getPropertyValue(PROPERTY_NAME_BASIS + (i + 1));
                if (val != null) {
                    // An unknown or missing basis leaves null here, and setValueForKey then falls
                    // through to the case-insensitive branch.
                    _basis[i] = Basis.getBasis(val.getValue());
                }
            }
        }
    }

    private Basis[] _basis;
    private Boolean[] _asc;
    private NodeSpec _targetNodeSpec;
    private Path[] _key;
    private Integer _keyCount;

    @Override
    public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime) throws ActionException, SkipAction, MomNodeException {

        IChildNodeSet cns = _targetNodeSpec.rgetCNS(runtime);

        if (cns == null) {
            // An absent target leaves nothing to sort, so the function returns without changes.
            return; // array was absent
        }

        // The comparator takes the key fields in priority order and then COUNTER ascending.
        // Because a TreeSet keeps only one of any elements its comparator calls equal, the unique
        // counter stops children with equal keys from being dropped, and it keeps those children
        // in their original order.
        List<String> names = new ArrayList<>();
        List<Boolean> asc = new ArrayList<>();
        for (int i = 0; i < _keyCount; i++) {
            names.add(KEY + i);
            asc.add(_asc[i]);
        }
        names.add(COUNTER);
        asc.add(true);

        SortedSet<FieldValueHashMap> set = new TreeSet<>(new FieldValueMapComparator(names, asc));
        // The count is read once, before any removal, so the loop visits every original child.
        int count = cns.getRepeatCount();

        // work backwards so that removing a child doesn't shift the indexes still to be visited
        for (int i = count - 1; i >= 0; i--) {

            MomNode child = cns.removeChild(i, ExceptionMask.MaskEverything);

            FieldValueHashMap map = new FieldValueHashMap();
            map.put(MOM_NODE, child);
            for (int k = 0; k < _keyCount; k++) {
                setValueForKey(child, map, k, runtime);
            }

            // For example, three children with equal keys at indexes 0, 1 and 2 come back out of
            // the set as 0, 1, 2.
            map.put(COUNTER, i); // we use this field as the decider for sort order when the user fields have matching values
            set.add(map);
        }

        // Every child was removed above, so appending in the set's iteration order rebuilds the
        // child set fully sorted.
        for (FieldValueHashMap item : set) {
            MomNode child = (MomNode) item.get(MOM_NODE);
            cns.appendChild(child, ExceptionMask.MaskEverything);
        }
    }

    /**
     * For each key i this adds, under number i + 1: a path property, only when the target is not
     * known to be simple; a direction option defaulting to Ascending; and a comparison-basis
     * option defaulting to Business Object.
     */
    private void createProperties(NodeSpec targetNodeSpec, int keys, PropertyDefinitionSet newDefinitionSet) {

        for (int i = 0; i < keys; i++) {
            PropertyDefinition pd;
            Property metap;

            // A missing target still gets key path properties, since it is not known to be simple.
            if (targetNodeSpec == null || !targetNodeSpec.dIsSimple()) {

                pd = PropertyDefinition.createDefinition(PROPERTY_NAME_KEY + (i + 1), "path",
                        "Key on which to sort, relative to the Target");
                metap = Property.createLabel("Key " + (i + 1));
                pd.addMetaProperty(metap, null);
                // CONTEXT_NODESPEC names the Target property, so each key path is entered relative
                // to the target node.
                metap = Property.createStringValue("CONTEXT_NODESPEC", PROPERTY_NAME_TARGET);
                pd.addMetaProperty(metap, null);
                newDefinitionSet.addPropertyDefinition(pd, null);
            }

            pd = PropertyDefinition.createDefinition(PROPERTY_NAME_ASCENDING + (i + 1), "option",
                    "Whether to sort in ascending or descending order");

            metap = Property.createStringValue("DefaultValue", ASCENDING);
            pd.addMetaProperty(metap, null);

            metap = Property.createLabel("Key " + (i + 1) + " Direction");
            pd.addMetaProperty(metap, null);

            metap = Property.createOptionsList(ASCENDING, DESCENDING);
            pd.addMetaProperty(metap, null);
            newDefinitionSet.addPropertyDefinition(pd, null);

            pd = PropertyDefinition.createDefinition(PROPERTY_NAME_BASIS + (i + 1), "option",
                    "What basis should be used to compare field values");
            metap = Property.createOptionsList(Basis.getNames());
            pd.addMetaProperty(metap, null);
            metap = Property.createEnumValue("Rendering", DeciderCall.RenderingBehaviour.SUPPRESSED);
            pd.addMetaProperty(metap, null);

            metap = Property.createLabel("Key " + (i + 1) + " Comparison Basis");
            pd.addMetaProperty(metap, null);
            metap = Property.createStringValue("DefaultValue", Basis.BOT.toString());
            pd.addMetaProperty(metap, null);
            newDefinitionSet.addPropertyDefinition(pd, null);

        }
    }

    private void validateKeys(int keys, TBeanConfiguration config) {

        // Each key must address one simple, non-binary node inside the repeated child. The checks
        // do not stop at the first failure, so one key can be marked unusable more than once.
        for (int i = 0; i < keys; i++) {

            String name = PROPERTY_NAME_KEY + (i + 1);
            Object o = config.getPropertyValue(name);

            if (o instanceof Path) {
                Path key = (Path) o;
                DadNode dn = key.getAddressee();
                if (dn != null && dn.dgetComplexContent(DadNode.MAPPING_VIEW_TREE) != null) {
                    config.setPropertyUnusable(name, "Key fields must be simple");
                }

                if (!key.isSingleNode()) {
                    config.setPropertyUnusable(name, "Key fields must be simple");
                }

                // A leading ".." would climb out of the repeated child, so its key value would not
                // belong to the child being sorted.
                if (key.getLeadingDotDots() != 0) {
                    config.setPropertyUnusable(name, "Key must address child inside the repeat");
                }

                if (dn != null && "Binary".equals(dn.dgetEffectiveBOTName())) {
                    config.setPropertyUnusable(name, "Key fields must not be binary");
                }
            }
        }
    }

    /**
     * Stores the value of key number index for one child under "Key" + index in the child's map,
     * taking the child itself for a simple target or the node its key path addresses otherwise.
     */
    private void setValueForKey(MomNode context, FieldValueMap map, int index, ActionRuntime runtime) {

        Object o = null;
        SimpleNode sn;

        if (_isSimple) {
            sn = (SimpleNode) context;
        } else {

            // The key path is resolved relative to the child, so each child yields its own key
            // value.
            MomPath mp = new MomPath(context, _key[index], runtime);
            sn = (SimpleNode) mp.getAddressee();
        }

        // A key node that is absent stores null under the key; the comparator decides where such
        // children sort.
        if (sn == null) {
            o = null;
        } else if (_basis[index] == Basis.BOT) {
            o = sn.getObjectValue();
        } else if (_basis[index] == Basis.CASE_SENSITIVE) {
            o = sn.getStringValue();
        } else {
            String s = sn.getStringValue();
            if (s != null) {
                // Lowercasing makes "Apple" and "apple" compare equal, which leaves their original
                // order, through COUNTER, to decide.
                o = s.toLowerCase();
            }
        }
        map.put(KEY + index, o);
    }

}
