/*
 * Static helpers that overwrite a whole map in place; the private constructor throws, so the class
 * is never instantiated.
 */
package com.zenvavio.binding;

import java.util.Map;

/**
 * Helpful methods for common FieldValueMap
 */
public class ValueMapUtils
{
    private ValueMapUtils()
    {
        throw new UnsupportedOperationException("non-instantiable");
    }

    public static void setEntriesToNull(FieldValueMap valueMap, Map<String, FieldDescriptor> descriptors)
    {
        // Clearing first drops fields absent from descriptors, leaving one null-valued key per
        // descriptor.
        valueMap.clear();
        for (String fieldName : descriptors.keySet())
        {
            valueMap.put(fieldName, null);
        }
    }

    public static void makeShallowCopy(Map source, Map destination)
    {
        destination.clear();
        destination.putAll(source);
    }
}
