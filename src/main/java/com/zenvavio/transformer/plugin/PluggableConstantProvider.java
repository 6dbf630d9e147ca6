package com.zenvavio.transformer.plugin;

/**
 * The interface for a class that can be used by the Transformer to retrieve values from somewhere other than its
 * default location
 *
 */
public interface PluggableConstantProvider {
    /**
     * Retrieves a value to be used for a constant.
     * @param projectKey The key for the correct project to retrieve values for
     * @param groupName The name of the correct group to retrieve values for
     * @param constant The name of the constant to retrieve the value for
     * @return The value found or `null` if the value could not be found.
     */
    public String retrieveValue(String projectKey, String groupName, String constant);
}
