package com.zenvavio.transformer.configfiles.configfilegroups;

import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.ExternalDataConfigFile;

import java.io.File;
import java.io.IOException;

/** A configuration file group containing external data files. */
public class ExternalDataGroup extends ConfigFileGroup
{
    /**
     * Constructor.
     * @param definition the definition of me
     */
    public ExternalDataGroup(final ConfigFileGroupDefinition definition)
    {
        super(definition);
        // A NUL separator means file paths are never split into nested levels; each is one flat
        // key.
        setSeparator('\0');
    }

    /**
     * Returns that config file in me whose file name has the given name.
     * @param fileName the name of the external data file
     * @return the config file in me whose file name has the given name
     * @throws java.io.IOException if bad canonical name
     */
    public ExternalDataConfigFile getByFileName(final String fileName) throws IOException
    {
        // Children are keyed by canonical path, so different spellings of the same file find the
        // same entry.
        return (ExternalDataConfigFile)get(new File(fileName).getCanonicalPath());
    }
}
