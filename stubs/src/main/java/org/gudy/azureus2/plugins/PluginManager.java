package org.gudy.azureus2.plugins;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's plugin API: the loaded plugins by id.
 */
public class PluginManager {

    private final Map<String, PluginInterface> plugins = new HashMap<String, PluginInterface>();

    public void register(String id, PluginInterface pluginInterface) {
        plugins.put(id, pluginInterface);
    }

    public PluginInterface getPluginInterfaceByID(String id, boolean operational) {
        return plugins.get(id);
    }
}
