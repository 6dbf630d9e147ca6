/*
 * Opens projects whose configuration lives as class-loader resources. openProject first checks for
 * the project's file list and follows an optional redirect to another resource prefix. It then
 * builds a Project with a classpath container provider and constant and lookup providers, attaches
 * data sources when a factory was given, and opens it. By default one
 * ClasspathPluggableValuesFactory serves as both provider factories; the two setters replace
 * either one independently for projects opened afterwards.
 */
package com.zenvavio.transformer.plugin;

import com.zenvavio.transformer.configfiles.ClasspathArchive;
import com.zenvavio.transformer.configfiles.ClasspathContainerProvider;
import com.zenvavio.transformer.configfiles.ConfigFileIOException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.MissingContainerException;
import com.zenvavio.transformer.configfiles.NoSuchProjectException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.TransformerProjectManager;

import java.io.UnsupportedEncodingException;

public class ClasspathProjectManager extends TransformerProjectManager
{

  private PluggableLookupTableProviderFactory _lookupProviderFactory;
  private PluggableConstantProviderFactory _constantProviderFactory;
  private DataSourcesFactory _dsFactory;
  private ClassLoader _classLoader;

  /**
   * Protected; instances are created through the static getInstance methods.
   */
  protected ClasspathProjectManager()
  {
    this(null, null);
  }

  protected ClasspathProjectManager(DataSourcesFactory dsFactory, ClassLoader classLoader) {

    _dsFactory = dsFactory;

    // A null loader falls back to the loader of this class, so later resource lookups always have
    // a loader.
    _classLoader = classLoader == null ? getClass().getClassLoader() : classLoader;

    _lookupProviderFactory = new ClasspathPluggableValuesFactory(_classLoader);
    // The cast holds because ClasspathPluggableValuesFactory implements both factory interfaces.
    // Both fields point at one object until a setter replaces one of them.
    _constantProviderFactory = (PluggableConstantProviderFactory) _lookupProviderFactory;
  }

  @Override
  protected Project openProject(String projectKey) throws NoSuchProjectException, ConfigFileStructureException
  {
    String prefix = projectKey;
    ClasspathArchive ca = new ClasspathArchive(projectKey, _classLoader);
    if (!ca.fileListFound())
    {
      throw new NoSuchProjectException("Project file list for "+projectKey+" could not be found on the classpath");
    }
    try
    {
      byte[] fileListBytes = ca.readBinaryFile("_FILE_LIST");
      String fileList = new String(fileListBytes,"UTF8");
      // A file list that starts with the redirect marker names another prefix. For example, the
      // content '<<Redirect to Prefix>>shared/base' makes the project load from prefix
      // 'shared/base' while keeping its own key. Only one redirect is followed, because the
      // target's file list is not read again.
      if (fileList.startsWith("<<Redirect to Prefix>>"))
      {
        prefix = fileList.substring("<<Redirect to Prefix>>".length());
        ca = new ClasspathArchive(prefix, _classLoader);
        if (!ca.fileListFound())
        {
          throw new NoSuchProjectException("Project file list for "+projectKey+" redirected to prefix "+prefix+" which could not be found on the classpath");
        }
      }
      }
    catch (ConfigFileIOException e)
    {
      throw new ConfigFileStructureException("Error reading project file list for "+projectKey,e);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new ConfigFileStructureException("Unsupported encoding in project file list for "+projectKey,e);
    }

    Project p = new Project(projectKey, prefix, new ClasspathContainerProvider(_classLoader),_classLoader);
    p.setPluggableConstantProvider(_constantProviderFactory.createPluggableConstantProvider());
    p.setPluggableLookupProvider(_lookupProviderFactory.createPluggableLookupTableProviderFactory());
    // Without a data-sources factory, no data sources are set on the project here.
    if (_dsFactory != null) p.setDataSources(_dsFactory);
    try
    {
      p.open();
      return p;
    } catch (MissingContainerException e)
    {
      throw new NoSuchProjectException("Cannot create Project for "+projectKey+" : "+e.getMessage());
    }
  }

  public void setPluggableLookupTableProviderFactory(PluggableLookupTableProviderFactory plp)
  {
    _lookupProviderFactory = plp;
  }

  public void setEnvironmentConstantProviderFactory(PluggableConstantProviderFactory ecp)
  {
    _constantProviderFactory = ecp;
  }
  
  public static ClasspathProjectManager getInstance(DataSourcesFactory dsFactory)
  {
    return new ClasspathProjectManager(dsFactory, null);
  }
  
  public static ClasspathProjectManager getInstance(DataSourcesFactory dsFactory, ClassLoader classLoader)
  {
    return new ClasspathProjectManager(dsFactory, classLoader);
  }
  
  public static ClasspathProjectManager getInstance()
  {
    return new ClasspathProjectManager(null, null);
  }
}
