/*
 * Supplies lookup tables and constants as Java Properties loaded from resources of the class
 * loader given to the constructor. One nested provider class serves both roles. A table request
 * loads the resource named after the table, while a constant request loads a shared resource named
 * PluggableConstants for the same project and group. The resource path comes from getStringForm,
 * given the project key, group and file name.
 */
package com.zenvavio.transformer.plugin;

import com.zenvavio.transformer.configfiles.ConfigFileIOException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ClasspathPluggableValuesFactory implements PluggableLookupTableProviderFactory, PluggableConstantProviderFactory
{
  /**
   * Every nested provider instance reads this loader on each load; nothing is cached here.
   */
  ClassLoader _loader;

  public ClasspathPluggableValuesFactory(ClassLoader loader)
  {
    _loader = loader;
  }

  public class ClasspathPluggableConstantProvider extends SimplePluggableValuesFactory
  {
    /**
     * reportingName appears only in error messages, while the lookup uses fileName. A missing
     * resource and a failed load both raise ConfigFileIOException, and once the stream is opened
     * it is closed on every path.
     */
    private Properties getProperties(String projectKey, String groupName, String fileName, String reportingName) {

      final String uri = getURI(projectKey, groupName, fileName);
      InputStream is = _loader.getResourceAsStream(uri);
      if (is == null) throw new ConfigFileIOException("Problem getting InputStream for '"+reportingName+"' in Group '"+groupName+"'. Expected Input Stream: "+uri);
      Properties p = new Properties();
      try
      {
        p.load(is);
        return p;
      } catch (IOException ignore)
      {
        throw new ConfigFileIOException("Problem getting InputStream for '"+reportingName+"' in Group '"+groupName+"'. Expected Input Stream: "+uri);
      } finally {
        try {
          is.close();
        } catch(Exception ignore) {}
      }
    }

    @Override
    public Properties retrieveValuesImpl(String projectKey, String groupName, String tableName)
    {
      return getProperties(projectKey,groupName,tableName, tableName);
    }

    @Override
    public Properties retrieveValueImpl(String projectKey, String groupName, String constant)
    {
      return getProperties(projectKey,groupName,"PluggableConstants", constant);
    }

    private String getURI(String projectKey, String groupName, String file)
    {
      return getStringForm(projectKey, groupName, file);
    }

  }

  @Override
  public PluggableConstantProvider createPluggableConstantProvider()
  {
    return new ClasspathPluggableConstantProvider();
  }

  /**
   * Returns the same provider class as the constant factory, as a new instance on each call.
   */
  @Override
  public PluggableLookupProvider createPluggableLookupTableProviderFactory()
  {
    return new ClasspathPluggableConstantProvider();
  }
}
