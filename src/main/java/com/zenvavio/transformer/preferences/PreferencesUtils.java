package com.zenvavio.transformer.preferences;

import com.zenvavio.preferences.TracePreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Static utility methods which simplify life with preferences
 */
public class PreferencesUtils
{
    /**
     * Enforce non-instantiable
     */
    private PreferencesUtils()
    {
        // The constructor throws so that even reflective instantiation fails; every method here is
        // static.
        throw new IllegalArgumentException("Non-instantiable");
    }

    /**
     * Construct a replica of a Preferences tree
     * @param   source - the preferences to replicate
     * @return  the copy as a scratchpad implementation - note the copy is not
     *          an IntactPreferences - we have permission to play with it
     */
    static public TracePreferences replicateUserPreferences(TracePreferences source)
    {
        return replicate(source, TracePreferences.Type.USER);
    }

    /**
     * Construct a replica of a Preferences tree
     * @param   source - the preferences to replicate
     * @param   type - the type of tree to replicate
     * @return  the copy as a scratchpad implementation  - note the copy is not
     *          an IntactPreferences - we have permission to play with it
     */
    static public TracePreferences replicate(TracePreferences source, TracePreferences.Type type)
    {
        TracePreferences replica = new TracePreferencesScratchpad(type);
        for (String key : source.keys(type))
        {
            // A null default keeps a key that exists but has no string value as null in the
            // replica rather than inventing a value.
            replica.setPref(type, key, source.getStringPref(type, key, null));
        }
        return replica;
    }

    /**
     * Construct a partial replica of a Preferences tree
     * @param   source - the preferences to replicate
     * @return  the copy as a scratchpad implementation - note the copy is not
     *          an IntactPreferences - we have permission to play with it
     */
    static public TracePreferences replicateUserPreferences(TracePreferences source, String ...keys)
    {
        return replicate(source, TracePreferences.Type.USER, keys);
    }

    /**
     * Construct a partial replica of a Preferences tree
     * @param   source - the preferences to replicate
     * @param   type - the type of tree to replicate
     * @return  the copy as a scratchpad implementation  - note the copy is not
     *          an IntactPreferences - we have permission to play with it
     */
    static public TracePreferences replicate(TracePreferences source,
                                        TracePreferences.Type type,
                                        String ...keys)
    {
        TracePreferences replica = new TracePreferencesScratchpad(type);
        copyValues(source, replica, type, keys);
        return replica;
    }

    /**
     * Copy values of specified keys from one Preferences set to another.
     * <p/>
     * Only keys which exist in the source are considered. If the value is NULL in the
     * source, then it is removed from the target
     * @param source    - copy from here
     * @param target    - copy to here
     * @param keys      - the keys under consideration
     */
    static public void copyValues(TracePreferences source, TracePreferences target, String ...keys)
    {
        copyValues(source, target, TracePreferences.Type.USER, keys);
    }

    /**
     * Copy values of specified keys from one Preferences set to another.
     * <p/>
     * Only keys which exist in the source are considered. If the value is NULL in the
     * source, then it is removed from the target
     * @param source    - copy from here
     * @param target    - copy to here
     * @param type      - the type of preferences
     * @param keys      - the keys under consideration
     */
    static public void copyValues(TracePreferences source,
                                  TracePreferences target,
                                  TracePreferences.Type type,
                                  String ...keys)
    {
        // Keys absent from the source are never touched in the target, so a requested key that the
        // source lacks keeps whatever value the target already had.
        for (String key : intersection(keys, source.keys(type)))
        {
             String s = source.getStringPref(type, key, null);
            // A null value in the source removes the key from the target rather than storing null,
            // so the target mirrors the source's absence of a value.
            if (s == null)
            {
                target.remove(type, key);
            }
            else
            {
                target.setPref(type, key, s);
            }
        }
    }

    /**
     * Get the intersection of two string arrays.<br>
     * Equality is determined by String.equals()
     * 
     * @param array1 one set of strings
     * @param array2 the other set
     * @return the strings which are in both arrays
     */
    private static Set<String> intersection(String[] array1, String[] array2)
    {
        // A null or empty array on either side yields an immutable empty set, so copyValues with
        // no keys copies nothing.
        if (array1 == null || array1.length == 0 || array2 == null || array2.length == 0)
        {
            return Collections.emptySet();
        }

        // The result can hold at most the smaller array's size, so that is used as the initial
        // capacity.
        Set<String> set = new HashSet<String>(Math.min(array1.length, array2.length));
        for (String s1 : array1)
        {
            for (String s2 : array2)
            {
                // This is a nested scan costing array1.length times array2.length comparisons; a
                // null element in array1 throws NullPointerException here.
                if (s1.equals(s2))
                {
                    // Collecting into a set drops duplicates, so a key repeated in array1 is
                    // copied only once.
                    set.add(s1);
                    break;
                }
            }
        }
        return set;
    }
}
