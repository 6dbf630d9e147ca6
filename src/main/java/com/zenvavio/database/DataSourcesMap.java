/*
 * Keeps named TDataSource entries in an OrderedMap, so each can be reached by name or by position.
 * Only put writes the key back into the data source's own name. With insert and replace, the
 * stored data source keeps whatever name it already had.
 */
package com.zenvavio.database;

import com.zenvavio.util.OrderedMap;

public class DataSourcesMap {
    private OrderedMap _dataSources = new OrderedMap();

    /**
     * The constructor is package-private, so only classes in this package can create the map.
     */
    DataSourcesMap() {
    }

    /**
     * A null data source is still stored under the name, but there is no object to rename.
     */
    public void put(final String dataSourceName, final TDataSource dataSource) {
        _dataSources.put(dataSourceName, dataSource);
        if (dataSource != null) {
            dataSource.setName(dataSourceName);
        }
    }

    public void insert(final int index, final String dataSourceName, final TDataSource dataSource) {
        _dataSources.insert(index, dataSourceName, dataSource);
    }

    public void replace(final int index, final TDataSource dataSource) {
        _dataSources.replaceValue(index, dataSource);
    }

    public void remove(final String dataSourceName) {
        _dataSources.remove(dataSourceName);
    }

    public void removeAll() {
        // Remove from the end so removals do not shift the entries still to be visited
        for (int i = _dataSources.size() - 1; i >= 0; i--) {
            // Each pass removes by the key found at position i, so the map is empty once the loop
            // reaches index 0.
            _dataSources.remove(_dataSources.getKeyAt(i));
        }
    }

    public int indexOf(final TDataSource dataSource) {
        return _dataSources.getIndexOf(dataSource);
    }

    public int indexOfName(final String name) {
        return _dataSources.getIndexOfKey(name);
    }

    public int size() {
        return _dataSources.size();
    }

    public TDataSource get(final int index) {
        // The cast holds because every method here that adds a value accepts only a TDataSource.
        return (TDataSource) _dataSources.get(index);
    }

    public TDataSource get(final String name) {
        return (TDataSource) _dataSources.get(name);
    }

    public String getNameAt(final int index) {
        return _dataSources.getKeyAt(index);
    }

    public String getNameOf(final TDataSource dataSource) {
        return _dataSources.getKeyAt(_dataSources.getIndexOf(dataSource));
    }
}
