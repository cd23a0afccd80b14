package com.aelitis.azureus.core;

import org.gudy.azureus2.plugins.PluginManager;

/**
 * Stand-in for the host's core: its plugins and its shutdown listeners.
 */
public interface AzureusCore {

    PluginManager getPluginManager();

    void addLifecycleListener(AzureusCoreLifecycleAdapter listener);

    /** No provider plugin is installed: null. */
    IProviderPlugin getProviderPlugin();
}
