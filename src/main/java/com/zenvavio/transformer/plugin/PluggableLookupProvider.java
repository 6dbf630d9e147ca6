package com.zenvavio.transformer.plugin;

import java.util.Map;

/**
 * The interface for a class that can be used by the Transformer to retrieve its lookup tables from somewhere other than its
 * default location
 *
 */
public interface PluggableLookupProvider {
    /**
     * Retrieves the lookup table to be used.
     *<p>
     * Data is sought at the following location (in this order): 
     * <ol><li>at the GROUP level</li>
     * <li>at the PROJECT level</li>
     * <li>at the GLOBAL level</li></ol>     
     * @param projectKey The key for the correct project to retrieve values for
     * @param groupName The name of the correct group to retrieve values for
     * @param tableName The name of the table to be retrieved
     * @return The table of values found or `null` if the table could not be found.
     */
    public Map<String,String> retrieveValues(String projectKey, String groupName, String tableName);
}
