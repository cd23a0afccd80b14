package ru.megamakc.core.utils;

/**
 * Stand-in for the host's error handling: reports a caught throwable; a thread stop goes on.
 */
public class ExceptionHelper {

    public static void handleThrowable(Throwable e) {
        if (e instanceof ThreadDeath) {
            throw (ThreadDeath) e;
        }
        e.printStackTrace();
    }
}
