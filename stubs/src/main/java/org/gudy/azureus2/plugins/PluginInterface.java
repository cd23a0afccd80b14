package org.gudy.azureus2.plugins;

import java.io.File;

import org.gudy.azureus2.plugins.ipc.IPCInterface;

/**
 * Stand-in for the host's plugin API: what the host gives a loaded plugin.
 */
public class PluginInterface {

    private final File directory;
    private final IPCInterface ipc;

    public PluginInterface(File directory, Plugin plugin) {
        this.directory = directory;
        this.ipc = new IPCInterface(plugin);
    }

    public String getPluginDirectoryName() {
        return directory.getAbsolutePath();
    }

    public IPCInterface getIPC() {
        return ipc;
    }
}
