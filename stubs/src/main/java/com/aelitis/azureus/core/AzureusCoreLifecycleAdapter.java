package com.aelitis.azureus.core;

/**
 * Stand-in for the host's core: told when the host shuts down.
 */
public class AzureusCoreLifecycleAdapter {

    public void stopping(AzureusCore core) {
    }
}
