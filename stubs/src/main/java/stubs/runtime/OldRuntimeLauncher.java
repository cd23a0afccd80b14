package stubs.runtime;

import com.sun.tools.tzupdater.TimezoneUpdater;

/**
 * Stand-in for a 1.x Java runtime, which these machines do not have: reports the java.version
 * and java.vendor of one (from the properties stub.java.version and stub.java.vendor, or
 * 1.8.0_381 and Oracle Corporation), then runs the time zone updater. The runtime it updates is
 * the folder named by -Djava.home on the java command.
 */
public class OldRuntimeLauncher {

    public static void main(String[] args) {
        System.setProperty("java.version", System.getProperty("stub.java.version", "1.8.0_381"));
        System.setProperty("java.vendor", System.getProperty("stub.java.vendor", "Oracle Corporation"));
        TimezoneUpdater.main(args);
    }
}
