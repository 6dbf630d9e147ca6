package com.zenvavio.transformer.plugin;

import com.zenvavio.database.DataSources;
import com.zenvavio.transformer.configfiles.Project;

/**
 * A concrete implementation of the ProjectIndependentDataSourcesFactory interface that will provide the same
 * DataSources to all projects.
 */
public class FixedDataSourcesFactory implements ProjectIndependentDataSourcesFactory
{
    private final DataSources _dataSources;

    public FixedDataSourcesFactory(DataSources dataSources)
    {
        _dataSources = dataSources;
    }
    /**
     * Ignores the supplied project and simply answers the <tt>DataSources</tt> reference passed at construction.
     * 
     * @see com.zenvavio.transformer.plugin.ProjectIndependentDataSourcesFactory#getDataSources(com.zenvavio.transformer.configfiles.Project)
     */
    @Override
    public DataSources getDataSources(Project project)
    {
        // Every project receives the same instance, so any state held in it is shared by all
        // projects.
        return _dataSources;
    }

}
