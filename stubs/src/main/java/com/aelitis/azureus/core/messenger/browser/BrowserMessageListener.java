package com.aelitis.azureus.core.messenger.browser;

/**
 * Stand-in for the host's browser messages: handles them.
 */
public interface BrowserMessageListener {

    void handleMessage(BrowserMessage message);
}
