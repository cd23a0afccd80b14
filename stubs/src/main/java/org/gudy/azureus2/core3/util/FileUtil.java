package org.gudy.azureus2.core3.util;

import java.io.File;

/**
 * Stand-in for the host's file utilities. The host's user folder is the system property
 * host.user.dir, or .plugin-host in the user's home.
 */
public class FileUtil {

    public static File getUserFile(String name) {
        String dir = System.getProperty("host.user.dir", System.getProperty("user.home") + File.separator + ".plugin-host");
        return new File(dir, name);
    }

    public static boolean mkdirs(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }
}
