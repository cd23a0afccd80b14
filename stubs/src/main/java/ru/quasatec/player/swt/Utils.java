package ru.quasatec.player.swt;

/**
 * Stand-in for the host's platform check.
 */
public class Utils {

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
