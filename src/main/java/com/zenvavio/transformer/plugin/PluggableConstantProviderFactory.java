package com.zenvavio.transformer.plugin;

/**
 * The interface for a factory class which produces {@link com.zenvavio.transformer.plugin.PluggableConstantProvider}s.
 * This is how the Transformer determines how to access the {@link com.zenvavio.transformer.plugin.PluggableConstantProvider}.
 */
public interface PluggableConstantProviderFactory {
    /**
     * Creates an instance of the {@link com.zenvavio.transformer.plugin.PluggableConstantProvider} for use by the
     * Transformer
     * @return The constant provider to be used.
     */
    public PluggableConstantProvider createPluggableConstantProvider();
}
