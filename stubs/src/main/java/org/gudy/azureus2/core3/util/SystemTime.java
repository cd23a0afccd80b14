package org.gudy.azureus2.core3.util;

/**
 * Stand-in for the host's clock: milliseconds of a monotonous clock.
 */
public class SystemTime {

    public static long getMonotonousTime() {
        return System.nanoTime() / 1000000;
    }

    /** The time offset milliseconds from now, as SimpleTimer.addEvent takes it. */
    public static long getOffsetTime(long offset) {
        return getMonotonousTime() + offset;
    }
}
