package com.zenvavio.transformer.plugin;

import com.zenvavio.transformer.configfiles.GroupName;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Caches each Properties result from retrieveValueImpl and retrieveValuesImpl so the backing source is read once per
 * key.
 */
public abstract class SimplePluggableValuesFactory implements PluggableLookupProvider, PluggableConstantProvider {

    /**
     * Holds both constant keys ("project:group") and table keys ("project:group:table") in one
     * map.
     */
    private Map<String, Properties> _map = new HashMap<String, Properties>();
    /**
     * Gathers the properties of a given set of constants and converts them to a map of strings
     * @param p The properties to be converted.
     * @return a `Map<String,String>` of the properties.
     */
    protected Map<String, String> convertToMap(Properties p) {
        Map<String,String> map = new HashMap<String, String>();
        Set<String> names = p.stringPropertyNames();
        for (String name : names) {
            map.put(name, p.getProperty(name));
        }
        return map;
    }

    /**
     * Builds a resource path, e.g. project "p", group "g", resource "t" gives "p/g/t.properties";
     * the global group drops its segment, giving "p/t.properties". A null project key uses the
     * prefix "txfrmr", and a null group name throws.
     */
    protected String getStringForm(String projectKey, String groupName, String resource){
        String prefix;
        if (projectKey==null)
            prefix = "txfrmr";
        else
            prefix = projectKey;
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append("/");
        if (!groupName.equals(GroupName.GLOBAL_GROUP_NAME_STRING)){
            sb.append(groupName);
            sb.append("/");
        }
        sb.append(resource);
        sb.append(".properties");
        return sb.toString();
    }

    /**
     * Retrieves a value to be used for a constant.
     * @param projectKey The key for the correct project to retrieve values for
     * @param groupName The name of the correct group to retrieve values for
     * @param constant The name of the constant to retrieve the value for
     * @return The value found or `null` if the value could not be found.
     */
    
    public String retrieveValue(String projectKey, String groupName, String constant) {
        // One cache entry per project and group, so the first constant asked for decides which
        // Properties are loaded for that group.
        String key = projectKey+":"+groupName;
        if (_map.containsKey(key)){
            return _map.get(key).getProperty(constant);
        }
        Properties p = retrieveValueImpl(projectKey, groupName, constant);
        // A null result from retrieveValueImpl is cached too, and then getProperty throws.
        _map.put(key, p);
        return p.getProperty(constant);
    }
    abstract public Properties retrieveValueImpl(String projectKey, String groupName, String constant);

    /**
     * Retrieves the lookup table to be used.
     * @param projectKey The key for the correct project to retrieve values for
     * @param groupName The name of the correct group to retrieve values for
     * @param tableName The name of the table to be retrieved
     * @return The table of values found.
     */
    
    public Map<String,String> retrieveValues(String projectKey, String groupName, String tableName) {
        String key = projectKey+":"+groupName+":"+tableName;
        if (_map.containsKey(key)){
            return convertToMap(_map.get(key));
        }
        // This calls retrieveValuesImpl, so tables are loaded through their own path, separate
        // from constants.
        Properties p = retrieveValuesImpl(projectKey, groupName, tableName);
        _map.put(key, p);
        // A copy is returned each time, so callers can change it without touching the cache.
        return convertToMap(p);
    }
        abstract public Properties retrieveValuesImpl(String projectKey, String groupName, String tableName);
}
