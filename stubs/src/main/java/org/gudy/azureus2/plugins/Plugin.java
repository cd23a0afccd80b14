package org.gudy.azureus2.plugins;

/**
 * Stand-in for the host's plugin API: a plugin the host loads and initializes.
 */
public interface Plugin {

    void initialize(PluginInterface pluginInterface) throws PluginException;
}
