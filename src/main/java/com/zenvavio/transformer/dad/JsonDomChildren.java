/*
 * Groups the DOM children and attributes of a complex content under their JSON names so lookups
 * and duplicate checks work by JSON key. The constructor installs a resolver that keys each node
 * by its JsonName format property, falling back to its local name. build runs the superclass
 * build, then merges the child map, the attribute map and any wildcards into one map in which
 * entries that share a name accumulate as a LazyList. A separately set additional-properties child
 * is skipped by the lookup and duplicate checks, and a helper finds candidates for that role by
 * their parser.
 */
package com.zenvavio.transformer.dad;

import com.ellaria.translator.tbeans.json.JSONAdditionalPropertiesParser;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonDomChildren extends DomChildren {

    /**
     * Key looked up in a node's format-specification properties map to override its JSON name.
     */
    public static final String JSON_NAME_PROPERTY = "JsonName";

    /**
     * Set from outside through setAdditionalPropertiesChild; lookups and the duplicate check skip
     * this entry.
     */
    private DomChildOrAttribute additionalPropertiesDomChild = null;

    private HashMap<String, Object> domChildAndAttributesMap;

    public JsonDomChildren() {
        super(new JsonNameResolver());
    }

    public Object getDomChildrenOrAttribute(String transformerName) {
        // The map exists only after build, so earlier calls return null.
        if (domChildAndAttributesMap == null) {
            return null;
        } else {
            Object cand = domChildAndAttributesMap.get(transformerName);
            // For a shared name, the first entry that is not the additional-properties child wins;
            // a value stored as a single element is returned directly, without that check.
            if (cand instanceof LazyList) {
                for (int i = 0; i < LazyList.size(cand); i++) {
                    Object o = LazyList.get(cand, i);
                    if (o instanceof DomChildOrAttribute && o != additionalPropertiesDomChild) {
                        return o;
                    }
                }
                return null;
            } else {
                return cand;
            }
        }
    }

    public Object getDomAttrWildcard() {
        return _attributeWildcard;
    }

    public Object getDomObjectWildcard() {
        return _wildcards;
    }

    public void build(ComplexContentInterface cci) {
        // The superclass build is given null as its first argument; the merged map is rebuilt from
        // scratch on every call.
        super.build(null, cci);
        domChildAndAttributesMap = new HashMap<>();
        if (_domChildMap != null) {
            // compute with LazyList.add accumulates, so a child and an attribute with the same key
            // both end up under that key.
            _domChildMap.forEach((k, v) -> domChildAndAttributesMap.compute(k, (kk, vv) -> LazyList.add(vv, v)));
        }
        if (_domAttributes != null) {
            _domAttributes.forEach((k, v) -> domChildAndAttributesMap.compute(k, (kk, vv) -> LazyList.add(vv, v)));
        }
        if (_wildcards != null) {
            if (_wildcards instanceof LazyList) {
                for (int i = 0; i < LazyList.size(_wildcards); i++) {
                    Object o = LazyList.get(_wildcards, i);
                    if (o instanceof DomChildOrAttribute) {
                        // Wildcards are filed under their own dad node's JSON name; LazyList
                        // elements that are not DomChildOrAttribute are skipped.
                        domChildAndAttributesMap.compute(getJsonName(((DomChildOrAttribute) o).dadNode), (kk, vv) -> LazyList.add(vv, o));
                    }
                }
            } else {
                domChildAndAttributesMap.compute(getJsonName(((DomChildOrAttribute) _wildcards).dadNode), (kk, vv) -> LazyList.add(vv, _wildcards));
            }
        }
    }

    /**
     * Call only after build. Collects every entry whose dad node uses the JSON
     * additional-properties parser; the loop stops once the additional-properties child is set, so
     * it returns null if that was set before the call.
     */
    public Object getAdditionalPropertiesCandidate() {
        Object candidate = null;
        Iterator<Map.Entry<String, Object>> iterator = domChildAndAttributesMap.entrySet().iterator();
        while (iterator.hasNext() && additionalPropertiesDomChild == null) {
            Map.Entry<String, Object> entry = iterator.next();
            if (entry.getValue() instanceof DomChildOrAttribute) {
                if (isAdditionPropertiesParser(((DomChildOrAttribute) entry.getValue()).dadNode)) {
                    candidate = LazyList.add(candidate, entry.getValue());
                }
            } else if (entry.getValue() instanceof LazyList) {
                for (int i = 0; i < LazyList.size(entry.getValue()); i++) {
                    // Every element of a shared-name list is cast to DomChildOrAttribute here.
                    DomChildOrAttribute dc = (DomChildOrAttribute) LazyList.get(entry.getValue(), i);
                    if (isAdditionPropertiesParser(dc.dadNode)) {
                        candidate = LazyList.add(candidate, dc);
                    }
                }
            }
        }
        return candidate;
    }

    private static boolean isAdditionPropertiesParser(DadNode dn) {
        // A resolved parser decides when present; otherwise the parser reference's local name in
        // the format specifications must be JSONAdditionalProperties.
        if (dn.dgetParser() != null) {
            return dn.dgetParser() instanceof JSONAdditionalPropertiesParser;
        } else {
            FormatSpecifications fs = dn.dgetFormatSpecifications();
            return fs != null && //
                    fs.getParserReference() != null && //
                    fs.getParserReference().getXMLLocalName().equals("JSONAdditionalProperties");
        }
    }

    public Map<String, Object> getAllDomChildrenAndAttributes() {
        return domChildAndAttributesMap;
    }

    public DomChildOrAttribute getAdditionalPropertiesChild() {
        return this.additionalPropertiesDomChild;
    }

    public void setAdditionalPropertiesChild(DomChildOrAttribute dc) {
        this.additionalPropertiesDomChild = dc;
    }

    public DomChildOrAttribute[] getFirstDuplicatedChildren() {
        // Returns the first name, in HashMap iteration order, holding two or more entries other
        // than the additional-properties child, such as a child and an attribute both named id; an
        // empty array means no duplicates.
        for (Map.Entry<String, Object> mapEntry : domChildAndAttributesMap.entrySet()) {
            if (mapEntry.getValue() instanceof LazyList) {
                List<DomChildOrAttribute> duplicates = new ArrayList<>(0);
                for (int i = 0; i < LazyList.size(mapEntry.getValue()); i++) {
                    Object o = LazyList.get(mapEntry.getValue(), i);
                    if (o instanceof DomChildOrAttribute && o != additionalPropertiesDomChild) {
                        duplicates.add((DomChildOrAttribute) o);
                    }
                }
                if (duplicates.size() > 1) {
                    return duplicates.toArray(new DomChildOrAttribute[0]);
                }
            }
        }
        return new DomChildOrAttribute[] {};
    }

    public static String getDuplicatedName(Object o) {
        // The name is taken from the first element; a single, non-list value yields null.
        if (o instanceof LazyList) {
            DomChildOrAttribute dc = (DomChildOrAttribute) LazyList.get(o, 0);
            return getJsonName(dc.dadNode);
        }
        return null;
    }

    public static String getJsonName(DadNode node) {
        String jsonName = getJsonProperty(node);
        // Without a JsonName property the node's local name is the key.
        return jsonName != null ? jsonName : node.getName().getLocalName();
    }

    private static String getJsonProperty(DadNode node) {
        if (node.dgetFormatSpecifications() == null) {
            return null;
        }
        Object value = node.dgetFormatSpecifications().dgetPropertiesMap().get(JsonDomChildren.JSON_NAME_PROPERTY);
        // A JsonName property that is not a String is ignored, falling back to the local name.
        if (value instanceof String) {
            return (String) value;
        } else {
            return null;
        }
    }

    private static class JsonNameResolver extends NameResolver {

        @Override
        String getKeyForNode(DadNode node) {
            return getJsonName(node);
        }

        @Override
        String getKeyForName(String name) {
            return name;
        }

        @Override
        boolean isNameMatching(String name, DadNode node) {
            // Matching compares the node's JSON key with the name exactly, case included.
            return getKeyForNode(node).equals(name);
        }

        @Override
        boolean registerOverriddenElementNames() {
            return false;
        }

    }

}
