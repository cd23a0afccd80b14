package com.aelitis.azureus.core;

import java.util.Map;

/**
 * Stand-in for the host's content provider plugin, which is not installed here.
 */
public interface IProviderPlugin {

    Map<String, String> getMessages();

    void copyResources();
}
