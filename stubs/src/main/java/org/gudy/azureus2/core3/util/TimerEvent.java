package org.gudy.azureus2.core3.util;

/**
 * Stand-in for the host's timer: one scheduled event.
 */
public class TimerEvent {

    private final String name;

    TimerEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
