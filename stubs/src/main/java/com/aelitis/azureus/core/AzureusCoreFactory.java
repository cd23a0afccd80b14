package com.aelitis.azureus.core;

import com.aelitis.azureus.core.impl.AzureusCoreImpl;

/**
 * Stand-in for the host's core: the one core.
 */
public class AzureusCoreFactory {

    public static AzureusCore getSingleton() {
        return AzureusCoreImpl.getSingleton();
    }
}
