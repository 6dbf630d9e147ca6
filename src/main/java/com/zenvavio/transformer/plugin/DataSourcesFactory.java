/*
 * Supplies the DataSources a Project uses; some implementations here ignore the project.
 */
package com.zenvavio.transformer.plugin;

import com.zenvavio.database.DataSources;
import com.zenvavio.transformer.configfiles.Project;

public interface DataSourcesFactory
{

  public DataSources getDataSources(Project project);
  
}
