package org.gudy.azureus2.core3.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's settings, kept for the run.
 */
public class COConfigurationManager {

    private static final Map<String, Object> PARAMETERS = new ConcurrentHashMap<String, Object>();

    public static boolean getBooleanParameter(String name) {
        // Here, a name never set reads as false, since the stub has none of the host's defaults
        // for its settings.
        return Boolean.TRUE.equals(PARAMETERS.get(name));
    }

    public static void setParameter(String name, boolean value) {
        PARAMETERS.put(name, value);
    }
}
