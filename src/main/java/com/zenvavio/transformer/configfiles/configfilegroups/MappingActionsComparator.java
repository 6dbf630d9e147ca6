package com.zenvavio.transformer.configfiles.configfilegroups;

import com.zenvavio.transformer.configfiles.ConfigFile;

import java.util.Comparator;

/** Compares mapping actions alphabetically, ignoring case, by relative name for config files and by string value otherwise */
public class MappingActionsComparator implements Comparator<Object>
{
    @Override
    public int compare(final Object o1, final Object o2)
    {
        // Config files are compared by relative name, anything else by toString; null arguments
        // are not handled.
        final String s1;
        if (o1 instanceof ConfigFile)
        {
            ConfigFile cf = (ConfigFile)o1;
            s1 = cf.getRelativeName();
        }
        else    { s1 = o1.toString(); }

        final String s2;
        if (o2 instanceof ConfigFile)
        {
            ConfigFile cf = (ConfigFile)o2;
            s2 = cf.getRelativeName();
        }
        else    { s2 = o2.toString(); }

        // Case-insensitive, so names differing only in case compare equal and their order is then
        // up to the sorting routine.
        return s1.compareToIgnoreCase(s2);
    }
}
