package com.sun.tools.tzupdater;

/**
 * A fault of the tool itself, such as a missing resource; main rethrows it.
 */
class TzupdaterException extends RuntimeException {

    TzupdaterException(String msg) {
        super(msg);
    }
}
