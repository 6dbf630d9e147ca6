/*
 * Replaces substrings of a string using a lookup table whose keys may be any length.
 * validateConfiguration requires a non-empty table whose lookup can list its keys. setProperties
 * copies the table into a string map. mapString scans the input from left to right, replacing the
 * longest key that matches at each position and copying unmatched characters one at a time.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranslitMultiCharacters extends StringMapperFunction
{
    private static final String NAME_TABLE = "Table";
    /**
     * The key is the escape-interpreted table key, and the value is the table value as stored.
     * Stays null until setProperties sees a table.
     */
    private Map<String,String> _map;

    public TranslitMultiCharacters()
    {
    }

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        //The table must have entries and be discoverable:

        LookupTable table = (LookupTable)configuration.getPropertyValue(NAME_TABLE);
        if (table != null)
        {
            if (table.getTableEntryCount() == 0)
            {
                configuration.setPropertyUnusable(NAME_TABLE, "has 0 entries");
            }
        }

        if (table != null)
        {
            ILookupKeys lookup = table.getLookup();
            if (! (lookup instanceof IDiscoverKeys))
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
            // These casts depend on validation for IDiscoverKeys, and the lookup must also
            // implement ILookupKeysAndValues.
            IDiscoverKeys discoverer = (IDiscoverKeys)lookup;
            ILookupKeysAndValues keysAndValues = (ILookupKeysAndValues)lookup;
            Set<String> keys = discoverer.getKeys();
            _map = new HashMap<String, String>();
            for (String key : keys)
            {
                String value = (String) keysAndValues.getValue(key);
                // If two keys interpret to the same string, the one iterated later replaces the
                // earlier.
                key = StringUtils.interpEscapes(key);
                _map.put(key, value);
            }
        }
    }

    @Override
    public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
    {
        String in = (String)input;

        StringBuilder rtn = new StringBuilder();

        //Our lookup:

        Set<String> keys = null;
        if (_map != null)
        {
            keys = _map.keySet();
        }
        else
        {
            keys = Collections.emptySet();
        }

        //A list of only those keys that participate in this particular transliteration:

        List<String> present = new ArrayList<String>();
        // Keeping only keys that occur somewhere in the input shortens the inner loop, since no
        // other key can match.
        for (String key : keys)
        {
            if (key.length() > 0 && in.contains(key))
            {
                present.add(key);
            }
        }

        // Sorting by descending length makes the first match at any position the longest. Two
        // different keys of equal length can never both match at one position, so their relative
        // order does not matter.
        Collections.sort(present, new Comparator<String>()
        {
            public int compare(String a, String b)
            {
                return b.length() - a.length();
            }
        });

        // With nothing to replace, the original string is returned without copying.
        if (_map == null || present.isEmpty())
        {
            return in;
        }

        // For example, with keys "a" mapped to "1" and "ab" to "2", scanning "abac" matches "ab"
        // at 0 and gives "2", then matches "a" at 2 and gives "1". It then copies "c", giving
        // "21c".
        for (int i = 0; i < in.length(); )
        {
            boolean found = false;

            // Keys are checked longest first, so with overlapping keys such as "a" and "ab"
            // the longest match wins.
            key_loop:
            for (String key : present)
            {
                // Skips keys that would run past the end of the input from position i.
                if (! (in.length() >= i + key.length()))
                {
                    continue;
                }

                String candidate = in.substring(i, i + key.length());

                // Empty keys are left out of the present list, so every match moves i forward.
                if (candidate.equals(key))
                {
                    found = true;
                    rtn.append(_map.get(key));

                    //Advance past the matched key:
                    i += key.length();

                    //Stop checking the other keys once one has matched.
                    break key_loop;
                }
            }

            if (! found)
            {
                // An unmatched position copies one char and advances by one, so the scan always
                // terminates.
                rtn.append(in.substring(i, i + 1));
                i++;
            }
        }

        return rtn.toString();
    }
}
