package ru.quasatec.utils;

/**
 * Stand-in for the host's process helper.
 */
public class ProcessUtil {

    /** Kills the process at once. */
    public static void tskill(Process process) {
        process.destroyForcibly();
    }
}
