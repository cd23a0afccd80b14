package com.sun.tools.tzupdater;

/**
 * A failure that main reports and ends with exit code 1.
 */
class TzRuntimeException extends RuntimeException {

    TzRuntimeException() {
    }

    TzRuntimeException(String msg) {
        super(msg);
    }
}
