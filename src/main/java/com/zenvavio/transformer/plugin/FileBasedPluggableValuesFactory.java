/*
 * Reads pluggable lookup tables and constants from Java properties files stored under a base
 * directory, which the deploy-directory manager sets to its deploy directory. The factory holds
 * only that base path, and each create call returns a new provider that resolves a file from the
 * project key, group and file name, then loads it fully on every retrieval.
 */
package com.zenvavio.transformer.plugin;

import com.zenvavio.transformer.configfiles.ConfigFileIOException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class FileBasedPluggableValuesFactory implements PluggableLookupTableProviderFactory, PluggableConstantProviderFactory
{
    private String _base;

    public FileBasedPluggableValuesFactory(String baseDir)
    {
        _base = baseDir;
    }

    @Override
    public PluggableConstantProvider createPluggableConstantProvider()
    {
        return new FileBasedPluggableValuesProvider();
    }

    @Override
    public PluggableLookupProvider createPluggableLookupTableProviderFactory()
    {
        return new FileBasedPluggableValuesProvider();
    }

    /**
     * An inner, non-static class, so every provider reads the base directory of the factory that
     * created it.
     */
    public class FileBasedPluggableValuesProvider extends SimplePluggableValuesFactory
    {
        private Properties getProperties(String projectKey, String groupName, String fileName, String reportingName)
        {
            final File f = getFile(projectKey, groupName, fileName);
            // Checking existence first lets a missing file be reported with its expected absolute
            // location, rather than failing inside the reader.
            if (!f.exists())
            {
                throw new ConfigFileIOException(
                        "Problem getting File. File does not exist '" + reportingName + "' in Group '" + groupName + "'. Expected Location: " + f.getAbsolutePath());
            }
            else
            {
                final Properties p = new Properties();
                try (FileReader reader = new FileReader(f))
                {
                    p.load(reader);
                }
                catch (IOException ignore)
                {
                    throw new ConfigFileIOException(
                            "Problem getting File. '" + reportingName + "' in Group '" + groupName + "'. Expected Location: " + f.getAbsolutePath());
                }
                return p;
            }
        }

        @Override
        public Properties retrieveValuesImpl(String projectKey, String groupName, String tableName)
        {
            return getProperties(projectKey, groupName, tableName, tableName);
        }

        @Override
        public Properties retrieveValueImpl(String projectKey, String groupName, String constant)
        {
            // Every constant of a group comes from the same file, named PluggableConstants; the
            // constant name only labels error messages.
            return getProperties(projectKey, groupName, "PluggableConstants", constant);
        }

        private File getFile(String projectKey, String groupName, String file)
        {
            final StringBuilder sb = new StringBuilder();
            // The separator is always '/', so a base of /deploy yields /deploy/ followed by
            // whatever getStringForm answers.
            sb.append(_base).append('/').append(getStringForm(projectKey, groupName, file));
            return new File(sb.toString());
        }
    }
}
