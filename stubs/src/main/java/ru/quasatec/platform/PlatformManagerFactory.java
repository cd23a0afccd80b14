package ru.quasatec.platform;

/**
 * Stand-in for the host's platform layer.
 */
public class PlatformManagerFactory {

    private static final PlatformManager MANAGER = new PlatformManager();

    public static PlatformManager getPlatformManager() {
        return MANAGER;
    }
}
