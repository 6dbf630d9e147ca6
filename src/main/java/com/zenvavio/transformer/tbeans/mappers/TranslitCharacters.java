/*
 * Replaces single characters of a string with replacement text taken from a lookup table.
 * validateConfiguration requires a non-empty table whose lookup can list its keys, each of which
 * must be one character after escape interpretation. setProperties builds a character-to-string
 * map from the table. mapString walks the input one character at a time, substituting mapped
 * characters and copying the rest.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.lookup.IDiscoverKeys;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.lookup.ILookupKeysAndValues;
import com.zenvavio.transformer.tbeans.StringMapperFunction;
import com.zenvavio.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TranslitCharacters extends StringMapperFunction
{
    /**
     * Built in setProperties. It stays null when no table is set, and mapString then returns an
     * unchanged copy of the input.
     */
    private Map<Character,String> _map;

    private static final String NAME_TABLE = "Table";

    public TranslitCharacters()
    {
    }

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        //First, the table must have entries:

        LookupTable table = (LookupTable)configuration.getPropertyValue(NAME_TABLE);
        if (table != null)
        {
            if (table.getTableEntryCount() == 0)
            {
                configuration.setPropertyUnusable(NAME_TABLE, "has 0 entries");
            }
        }

        //Second, the table must be discoverable and all keys must be one character:

        if (table != null)
        {
            ILookupKeys lookup = table.getLookup();
            if (lookup instanceof IDiscoverKeys)
            {
                IDiscoverKeys discoverer = (IDiscoverKeys) lookup;

                Set<String> keys = discoverer.getKeys();
                for (String key : keys)
                {
                    // Keys are measured after escape interpretation, so an escaped key that
                    // resolves to one character passes; only the first bad key is reported.
                    key = StringUtils.interpEscapes(key);
                    if (key.length() != 1)
                    {
                        configuration.setPropertyUnusable(NAME_TABLE,
                                "All keys on the table must be one character long. " +
                                        "The table has a value '" + key + "'");
                        break;
                    }
                }
            }
            else
            {
                configuration.setPropertyUnusable(NAME_TABLE, "Table must implement IDiscoverKeys");
            }
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        LookupTable table = (LookupTable) properties.get(NAME_TABLE);
        if (table != null)
        {
            ILookupKeys lookup = table.getLookup();
            // These casts depend on validation having confirmed IDiscoverKeys, and the lookup must
            // also implement ILookupKeysAndValues to supply values.
            IDiscoverKeys discoverer = (IDiscoverKeys)lookup;
            ILookupKeysAndValues keysAndValues = (ILookupKeysAndValues)lookup;
            Set<String> keys = discoverer.getKeys();
            _map = new HashMap<Character, String>();
            for (String key : keys)
            {
                String value = (String) keysAndValues.getValue(key);
                // Both key and value have escapes interpreted, and each key's first character
                // becomes the map key. If two keys resolve to the same character, the one iterated
                // later replaces the earlier.
                value = StringUtils.interpEscapes(value);
                key = StringUtils.interpEscapes(key);
                _map.put(key.charAt(0), value);
            }
        }
    }

    @Override
    public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
    {
        // The input must be a String, and a null input throws NullPointerException at in.length().
        String in = (String)input;

        StringBuilder rtn = new StringBuilder();

        for (int i = 0; i < in.length(); i++)
        {
            char c = in.charAt(i);
            // For example, with a map entry from 'ä' to "ae", "bär" becomes "baer", and characters
            // without an entry are copied as they are.
            if (_map != null)
            {
                String value = _map.get(c);
                if (value != null)
                {
                    rtn.append(value);
                }
                else
                {
                    rtn.append(c);
                }
            }
            else
            {
                rtn.append(c);
            }
        }
        return rtn.toString();
    }
}
