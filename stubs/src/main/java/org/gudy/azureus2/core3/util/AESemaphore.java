package org.gudy.azureus2.core3.util;

import java.util.concurrent.Semaphore;

/**
 * Stand-in for the host's semaphore: starts with no permits.
 */
public class AESemaphore {

    private final Semaphore semaphore = new Semaphore(0);

    public AESemaphore(String name) {
    }

    public void reserve() throws InterruptedException {
        semaphore.acquire();
    }

    public void release() {
        semaphore.release();
    }
}
