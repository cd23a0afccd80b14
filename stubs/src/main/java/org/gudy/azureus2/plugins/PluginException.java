package org.gudy.azureus2.plugins;

/**
 * Stand-in for the host's plugin API: a plugin failed to start.
 */
public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }
}
