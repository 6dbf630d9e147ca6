package com.zenvavio.transformer.preferences;

import com.zenvavio.preferences.TracePreferencesAdapter;

import java.util.prefs.Preferences;

/**
 * Provide a single instance of a manipulatable preferences buffer.
 * <p>
 * The preferences are held in a NestedMapPreferencesImplementation which is
 * created per instance, so this is useful where finer control over preferences
 * is needed - especially for tests.
 * <p>
 * Only the one Type of preferences given at construction is provided.
 * <p>
 * TracePreferencesScratchpad is not immutable and doesn't do anything terribly clever.
 */
public class TracePreferencesScratchpad extends TracePreferencesAdapter
{
    /**
     * The type of the preferences tree which I provide
     */
    private Type _type;

    /**
     * Backing storage
     */
    private NestedMapPreferencesImplementation _nm;

    /**
     * Construct a new, empty {@link TracePreferencesScratchpad} instance.
     * The preferences are in the USER tree
     */
    public TracePreferencesScratchpad()
    {
        this(Type.USER);
    }

    /**
     * Construct a new, empty {@link TracePreferencesScratchpad} instance.
     *
     * The preferences have a default name of Scratchpad
     * @param type  - the default Type of preferences storage for the instance
     */
    public TracePreferencesScratchpad(Type type)
    {
        // This constructor and the single-argument name constructor both land in the two-argument
        // one, so each instance gets its own fresh backing store.
        this("Scratchpad", type);
    }

    /**
     * Construct a new, empty {@link TracePreferencesScratchpad} instance.
     * <p>
     * The preferences are in the USER tree
     * @param name  - The name of the Preferences
     */
    public TracePreferencesScratchpad(String name)
    {
        this(name, Type.USER);
    }

    /**
     * Construct a new, empty {@link TracePreferencesScratchpad} instance.
     *
     * @param name  - The name of the Preferences
     * @param type  - the default Type of preferences storage for the instance
     */
    public TracePreferencesScratchpad(String name, Type type)
    {
        super();
        _type = type;
        // Each instance owns its own nested-map store, so separate scratchpads never share values
        // even when they have the same name.
        _nm = new NestedMapPreferencesImplementation(name);
    }

    /**
     * Return the prefs implementation for the given type
     * @param   prefType    - the type of preferences which is required
     * @return  the actual preferences set, or null if asked for a type we don't have
     */
    @Override
    protected Preferences getPreferencesImplementation(Type prefType)
    {
        // Only the type fixed at construction has storage; any other type yields null, and callers
        // must handle that.
        if ((prefType != _type))
        {
            return null;
        }

        return _nm;
    }

    /**
     * Method to return a property which will be interpreted as a Boolean; i.e. the default
     * parameter is the default default of false. That is: a non-existing property
     * is treated as false
     * @param   key - the name of the property
     * @return  true iff the property exists and its value is "true"
     */
    public boolean getBooleanPref(String key)
    {
        // A missing key reads as false.
        return getBooleanPref(key, false);
    }

    /**
     * Get a property as a String, with a default of null
     * @param key   - the name of the property
     * @return  the property indicated by key, or null if it does not exist
     */
    public String getStringPref(String key)
    {
        return getStringPref(key, null);
    }

    /**
     * Method to return a property which will be interpreted as an Integer, with
     * the default default of zero
     * @param   key - the name of the property
     * @return  zero if the property does not exist, otherwise the value of the
     *          property
     */
    public int getIntPref(String key)
    {
        // A missing key reads as zero, so zero and absent cannot be told apart here.
        return getIntPref(key, 0);
    }
}
