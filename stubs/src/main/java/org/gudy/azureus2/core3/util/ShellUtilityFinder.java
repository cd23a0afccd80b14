package org.gudy.azureus2.core3.util;

import java.io.File;

/**
 * Stand-in for the host's lookup of shell tools.
 */
public class ShellUtilityFinder {

    /** The path of nice on the PATH, or plain "nice". */
    public static String getNice() {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            File nice = new File(dir, "nice");
            if (nice.canExecute()) {
                return nice.getPath();
            }
        }
        return "nice";
    }
}
