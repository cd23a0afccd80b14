package com.aelitis.azureus.core.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.plugins.PluginManager;

import com.aelitis.azureus.core.AzureusCore;
import com.aelitis.azureus.core.AzureusCoreLifecycleAdapter;
import com.aelitis.azureus.core.IProviderPlugin;

/**
 * Stand-in for the host's core.
 */
public class AzureusCoreImpl implements AzureusCore {

    private static final AzureusCoreImpl SINGLETON = new AzureusCoreImpl();

    private final PluginManager pluginManager = new PluginManager();
    private final List<AzureusCoreLifecycleAdapter> listeners = new CopyOnWriteArrayList<AzureusCoreLifecycleAdapter>();

    public static AzureusCoreImpl getSingleton() {
        return SINGLETON;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void addLifecycleListener(AzureusCoreLifecycleAdapter listener) {
        listeners.add(listener);
    }

    public IProviderPlugin getProviderPlugin() {
        return null;
    }

    /** The host shuts down: every listener is told once. */
    public void stop() {
        // The stub only sends stopping to each listener and shuts nothing else down, unlike the
        // host's real core, which also stops its downloads and then reports stopped.
        for (AzureusCoreLifecycleAdapter listener : listeners) {
            listeners.remove(listener);
            listener.stopping(this);
        }
    }
}
