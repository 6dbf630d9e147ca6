package com.zenvavio.transformer.plugin;

/**
 * The interface for a factory class which produces {@link com.zenvavio.transformer.plugin.PluggableLookupProvider}s.
 * This is how the Transformer determines how to access the {@link com.zenvavio.transformer.plugin.PluggableLookupProvider}.
 */
public interface PluggableLookupTableProviderFactory {
    /**
     * Creates an instance of the {@link com.zenvavio.transformer.plugin.PluggableLookupProvider} for use by the
     * Transformer
     * @return The lookup provider to be used.
     */
    public PluggableLookupProvider createPluggableLookupTableProviderFactory();
}
