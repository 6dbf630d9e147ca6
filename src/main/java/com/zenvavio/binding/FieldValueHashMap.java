/*
 * Makes FieldValueMap instances backed by a plain HashMap: empty, holding a single entry, or
 * filled from another map.
 */
package com.zenvavio.binding;

import java.util.HashMap;

/**
 * HashMap implementation of a FieldValueMap.
 */
public class FieldValueHashMap extends HashMap<String,Object> implements FieldValueMap {

    public FieldValueHashMap() {
        super();
    }


    public FieldValueHashMap(int i) {
        super(i);
    }

    public static FieldValueMap makeMap(String fieldName, Object value) {
        FieldValueHashMap map = new FieldValueHashMap(1);
        map.put(fieldName, value);
        return map;
    }

    public static FieldValueMap makeShallowCopy(FieldValueMap other) {
        // A null source gives null rather than an empty map; putAll shares the source's value
        // objects instead of copying them.
        if (other == null) {
            return null;
        }

        FieldValueHashMap map = new FieldValueHashMap(other.size());
        map.putAll(other);
        return map;
    }


}
