package com.aelitis.azureus.core.messenger.browser;

import java.util.Map;

/**
 * Stand-in for the host's browser messages: an operation for one of the host's listeners.
 */
public class BrowserMessage {

    private final String operationId;

    public BrowserMessage(String listenerId, String operationId, Map params) {
        this.operationId = operationId;
    }

    public String getOperationId() {
        return operationId;
    }
}
