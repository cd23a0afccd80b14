package org.gudy.azureus2.core3.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host's timer: runs a performer at a time of SystemTime's clock, on one daemon
 * thread.
 */
public class SimpleTimer {

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SimpleTimer");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static TimerEvent addEvent(String name, long when, final TimerEventPerformer performer) {
        final TimerEvent event = new TimerEvent(name);
        TIMER.schedule(new Runnable() {
            public void run() {
                performer.perform(event);
            }
        }, when - SystemTime.getMonotonousTime(), TimeUnit.MILLISECONDS);
        // The returned event has no cancel in this stub, unlike the host's TimerEvent, so a
        // scheduled performer cannot be stopped.
        return event;
    }
}
