/*
 * Marker type: a DataSourcesFactory that adds no methods of its own.
 */
package com.zenvavio.transformer.plugin;

public interface ProjectIndependentDataSourcesFactory extends DataSourcesFactory{
}
