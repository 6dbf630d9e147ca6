/*
 * Hands every project the same DataSources given at construction and ignores the project argument.
 */
package com.zenvavio.transformer.plugin;

import com.zenvavio.database.DataSources;
import com.zenvavio.transformer.configfiles.Project;

public class CommonDataSources_DataSourcesFactory implements DataSourcesFactory
{
  /**
   * May be null; it is returned as is.
   */
  private DataSources _dataSources;

  public CommonDataSources_DataSourcesFactory(DataSources dataSources)
  {
    _dataSources = dataSources;
  }

  @Override
  public DataSources getDataSources(Project project)
  {
    return _dataSources;
  }

}
