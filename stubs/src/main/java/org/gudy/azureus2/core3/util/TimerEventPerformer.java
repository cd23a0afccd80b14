package org.gudy.azureus2.core3.util;

/**
 * Stand-in for the host's timer: what an event runs.
 */
public interface TimerEventPerformer {

    void perform(TimerEvent event);
}
