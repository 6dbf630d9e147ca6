package com.zenvavio.binding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldValueMapUtils
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FieldValueMapUtils.class);

    /**
     * A shared factory producing FieldValueHashMap, used as the default by makeDeepCopy.
     */
    public static final FieldValueMapFactory FIELDVALUE_HASHMAP_FACTORY = new FieldValueMapFactory()
    {
        @Override
        public FieldValueMap makeFieldValueMap(int initialCapacity)
        {
            return new FieldValueHashMap(initialCapacity);
        }
    };

    private FieldValueMapUtils()
    {
        throw new UnsupportedOperationException("non-instantiable");
    }

    /**
     * Same as the full getClosestIndex, using the default sort order and case sensitivity for all fields.
     */
    public static int getClosestIndex
    (
        List<FieldValueMap> valueMaps,
        FieldValueMap key,
        List<String> keyFieldNames,
        List<String> sortFieldNames
    )
    {
        return getClosestIndex(valueMaps, key, keyFieldNames, null, null, sortFieldNames, null, null);
    }

    /**
     * Given a key value and a list of FieldValueMaps sorted by the key field names, indicate the
     * list index of the row that most closely corresponds to the key value supplied
     * <br>
     * Sort order issues are one-way street - the sort order of the values in the valueMaps is defined by
     * the sorted order.  sortAscending and keyFieldCaseInsensitives refer to the key value passed in only.
     * <p>
     * The process goes by doing a binary search first for the key specified in the keyFieldNames, and then
     * if a non-exact match is found, for the key specified in the sortFieldNames if different.
     *
     * @param valueMaps                 the sorted list of valueMaps to be searched
     * @param key                       a FieldValueMap with field values set for the fields to in the sortFieldNames
     * @param keyFieldNames             a List of fields used to select the rows.
     * @param keyFieldSortAscendings    a List of Booleans either false (sort descending) or true (sort ascending).  If values with mixed
     *                                  sort order, the null value means use the default pass it null.
     * @param keyFieldCaseInsensitives  a List of Booleans either false (sort case sensitive) or true (sort case insensitive).  If values with mixed sort order, the null value means use the default
     *                                  pass it null.
     * @param sortFieldNames            a List of fields used to order the rows.
     * @param sortFieldSortAscendings   a List of Booleans either false (sort descending) or true (sort ascending).  If values with mixed
     *                                  sort order, the null value means use the default pass it null.
     * @param sortFieldCaseInsensitives a List of Booleans either false (sort case sensitive) or true (sort case insensitive).  If values with mixed sort order, the null value means use the default
     *                                  pass it null.
     *
     * @return the List index of the row that most closely corresponds to the key value supplied
     *
     * @throws IllegalArgumentException if the key is null or if key field names are not specified
     */
    public static int getClosestIndex
    (
        List<FieldValueMap> valueMaps,
        FieldValueMap key,
        List<String> keyFieldNames,
        List<Boolean> keyFieldSortAscendings,
        List<Boolean> keyFieldCaseInsensitives,
        List<String> sortFieldNames,
        List<Boolean> sortFieldSortAscendings,
        List<Boolean> sortFieldCaseInsensitives
    )
    {
        // An empty or null list returns -1 before the key is checked, so a null key is accepted in
        // that case.
        if (valueMaps == null || valueMaps.isEmpty())
        {
            return -1;
        }
        else if (key == null || key.isEmpty())
        {
            throw new IllegalArgumentException("The key values to select must be specified.");
        }
        else if (keyFieldNames == null || keyFieldNames.isEmpty())
        {
            throw new IllegalArgumentException("The key field names must be specified");
        }

        int index;

        index = Collections.binarySearch
            (
                valueMaps,
                key,
                new FieldValueMapComparator(keyFieldNames, keyFieldSortAscendings, keyFieldCaseInsensitives)
            );

        // The sort fields are searched only when the key fields find no exact match.
        if (index < 0 && sortFieldNames != null && !sortFieldNames.isEmpty())
        {
            index = Collections.binarySearch
                (
                    valueMaps,
                    key,
                    new FieldValueMapComparator(sortFieldNames, sortFieldSortAscendings, sortFieldCaseInsensitives)
                );
        }

        if (index < 0)
        {
            // A miss returns the insertion point, clamped to the last row. For example, a key that
            // sorts after every row in a list of 5 gives -6, which becomes 5 and is then clamped
            // to 4.
            index = -index - 1;
            if (index >= valueMaps.size())
            {
                index = valueMaps.size() - 1;
            }
        }

        return index;
    }

    /**
     * Applies the set of FieldDescriptors on fvm.entrySet in a type-checking way and creates a new object corresponding
     * to the type given by Descriptor, if necessary.  If an entry fails to get type-checked then the supplied
     * removeIncompatibleEntries indicates the invalid entry should be removed from fvm.
     * <p>
     * As an example of behavior, a descriptor may define a field whose FieldValue value is supposed to be
     * Integer but which is really a String.  In this case, Integer.parseInt will be used to effect
     * the conversion.  If the value is a FieldValueMap, the nested descriptors of its descriptor are
     * applied to it in turn.
     * <p>
     * Field values for which a field descriptor is lacking or which fail to validate or convert are handled
     * as dictated by the removeIncompatibleEntries parameter.  if removeIncompatibleEntries is true then
     * the field (and its data) are simply removed from the FieldValueMap.  If removeIncompatibleEntries is
     * false then the field value is left as is.  In this case, subsequent operations on the data must not
     * make any assumptions about type.
     *
     * @param fvm                      the FieldValueMap to be applied to adjust the contained values to
     *                                 to data types compatible with the corresponding FieldDescriptor.
     * @param descriptors              the descriptors corresponding to field names in fvm
     * @param removeIncompatibleEntries flag indicating whether to leave the incompatible entry as-is
     *                                 or remove it from the FieldValueMap.
     */
    public static void applyDescriptorsToMap(FieldValueMap fvm, Map<String, FieldDescriptor> descriptors, boolean removeIncompatibleEntries)
    {
        // Removals are collected here and applied after the loop, because removing entries from
        // fvm while iterating over entrySet would break the iteration.
        List<String> keyNamesToRemove = (removeIncompatibleEntries ? new ArrayList<String>() : null);
        for (Map.Entry<String, Object> entry : fvm.entrySet())
        {
            String key = entry.getKey();
            Object value = entry.getValue();

            FieldDescriptor fd = descriptors.get(key);
            if (fd == null)
            {
                if (removeIncompatibleEntries)
                {
                    keyNamesToRemove.add(key);
                }
                continue;
            }

            if (fd.isList())
            {
                if (value instanceof List)
                {
                    List oldList = (List) value;
                    // Every list that is found is replaced with a new list, even when no element
                    // changes.
                    List newList = new ArrayList(oldList.size());
                    for (int i = 0; i < oldList.size(); ++i)
                    {
                        Object oldValue = oldList.get(i);
                        try
                        {
                            newList.add(applyDescriptorToOneEntry(oldValue, fd, removeIncompatibleEntries));
                        }
                        catch (IncompatibleValueException e)
                        {
                            LOGGER.debug("Incompatibility for key " + key + " index " + i + " " + e.getMessage());
                            if (!removeIncompatibleEntries)
                            {
                                newList.add(oldValue);
                            }
                        }
                    }
                    entry.setValue(newList);
                }
                else // value was not a list
                {
                    if (removeIncompatibleEntries)
                    {
                        keyNamesToRemove.add(key);
                    }
                }
            }
            else // was not expecting a list
            {
                try
                {
                    Object newValue = applyDescriptorToOneEntry(value, fd, removeIncompatibleEntries);
                    // The entry is set again only when conversion produced a different object.
                    if (newValue != value)
                    {
                        entry.setValue(newValue);
                    }
                }
                catch (IncompatibleValueException e)
                {
                    LOGGER.debug("Incompatibility for key " + key + " " + e.getMessage());
                    if (removeIncompatibleEntries)
                    {
                        keyNamesToRemove.add(key);
                    }
                }
            }
        }

        if (keyNamesToRemove != null)
        {
            for (String key : keyNamesToRemove)
            {
                fvm.remove(key);
            }
        }
    }

    private static Object applyDescriptorToOneEntry(Object value, FieldDescriptor fd, boolean removeIncompatibleEntries)
    throws IncompatibleValueException
    {
        // The descriptor class is read before the null check, so fd.getValueClass() is called even
        // for null values.
        Class descriptorClass = fd.getValueClass();
        // Null always passes, whatever class the descriptor declares.
        if (value == null)
        {
            return null;
        }
        else if (!descriptorClass.isAssignableFrom(value.getClass())
                 && !(descriptorClass == int.class && value instanceof Integer)
                 && !(descriptorClass == boolean.class && value instanceof Boolean))
        {
            // Only strings are converted, and only to Integer or Boolean; any other mismatch
            // throws.
            if (value instanceof String)
            {
                String s = (String) value;
                if (Integer.class.isAssignableFrom(descriptorClass) || int.class.isAssignableFrom(descriptorClass))
                {
                    try
                    {
                        return Integer.parseInt(s);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new IncompatibleValueException("NumberFormatException " + e.getMessage());
                    }
                }
                else if (Boolean.class.isAssignableFrom(descriptorClass) || boolean.class.isAssignableFrom(descriptorClass))
                {
                    // Boolean.valueOf never fails and returns false for any text other than
                    // "true", ignoring case.
                    return Boolean.valueOf(s);
                }
            }
            throw new IncompatibleValueException("found " + value.getClass().getName() + " when expected " + descriptorClass.getName());
        }
        else if (value instanceof FieldValueMap)
        {
            FieldValueMap nestedMap = (FieldValueMap) value;
            // The nested map is changed in place, and the same object is returned.
            applyDescriptorsToMap(nestedMap, fd.getNestedDescriptors(), removeIncompatibleEntries);
        }

        return value;
    }

    /**
     * Moves every entry that has no known descriptor into one serialized string stored under
     * softFieldName. Throws if that name is already present, so existing data cannot be
     * overwritten.
     */
    public static void collapseSoftData(FieldValueMap fvm, Map<String, ? extends FieldDescriptor> knownDescriptors, String softFieldName)
    {
        if (fvm.containsKey(softFieldName))
        {
            throw new IllegalArgumentException("There is already data associated with " + softFieldName);
        }

        FieldValueMap softMap = new FieldValueHashMap();
        for (Map.Entry<String, Object> entry : fvm.entrySet())
        {
            String key = entry.getKey();
            if (!knownDescriptors.containsKey(key))
            {
                softMap.put(key, entry.getValue());
            }
        }
        // The soft keys are removed in a second pass so that fvm is not changed while it is being
        // iterated.
        for (String key : softMap.keySet())
        {
            fvm.remove(key);
        }
        fvm.put(softFieldName, FieldValueMapSerializer.mapToString(softMap));
    }

    /**
     * Reverses collapseSoftData. The parsed entries overwrite any keys of the same name, and the
     * descriptors are then applied to the whole of fvm with incompatible entries kept. The cast
     * throws ClassCastException if the field does not hold a string.
     */
    public static void expandSoftData(FieldValueMap fvm, String softFieldName, Map<String, FieldDescriptor> softDescriptorMap)
    {
        String s = (String) fvm.get(softFieldName);
        if (s != null)
        {
            FieldValueMap softMap = FieldValueMapSerializer.stringToMap(s);
            fvm.remove(softFieldName);
            fvm.putAll(softMap);
            applyDescriptorsToMap(fvm, softDescriptorMap, false);
        }
    }

    /**
     * Makes a FieldValueMap that may be independently added to or deleted from.  Nested FieldValueMaps
     * and lists are copied; other member data are referentially copied.
     *
     * @param original the original FieldValueMap
     *
     * @return a new FieldValueMap having the same keys as the original.
     */
    public static FieldValueMap makeDeepCopy(FieldValueMap original)
    {
        return makeDeepCopy(original, FIELDVALUE_HASHMAP_FACTORY);
    }

    /**
     * Makes a FieldValueMap that may be independently added to or deleted from.  Nested FieldValueMaps
     * and lists are copied; other member data are referentially copied.
     *
     * @param source  the original FieldValueMap
     * @param factory the mechanism for creating the copy
     *
     * @return a new FieldValueMap having the same keys as the original.
     */
    public static FieldValueMap makeDeepCopy(FieldValueMap source, FieldValueMapFactory factory)
    {
        FieldValueMap copy = factory.makeFieldValueMap(source.size());
        Set<Map.Entry<String, Object>> entries = source.entrySet();
        for (Map.Entry<String, Object> entry : entries)
        {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Only the top level of a list is copied; a list nested directly inside a list is kept
            // by reference.
            if (value instanceof List)
            {
                List oldList = (List) value;
                ArrayList copyList = new ArrayList(oldList.size());
                for (Object o : oldList)
                {
                    copyList.add(makeDeepCopyOfOneEntry(o, factory));
                }
                copy.put(key, copyList);
            }
            else
            {
                copy.put(key, makeDeepCopyOfOneEntry(value, factory));
            }
        }
        return copy;
    }

    private static Object makeDeepCopyOfOneEntry(Object source, FieldValueMapFactory factory)
    {
        if (source instanceof FieldValueMap)
        {
            return makeDeepCopy((FieldValueMap) source, factory);
        }
        else
        {
            return source;
        }
    }

    private static class IncompatibleValueException extends Exception
    {
        IncompatibleValueException(String s)
        {
            super(s);
        }
    }
}
