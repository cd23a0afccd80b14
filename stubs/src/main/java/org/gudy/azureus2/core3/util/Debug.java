package org.gudy.azureus2.core3.util;

/**
 * Stand-in for the host's debug output.
 */
public class Debug {

    public static void out(Throwable e) {
        e.printStackTrace();
    }
}
