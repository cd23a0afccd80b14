package ru.quasatec.platform;

/**
 * Stand-in for the host's platform layer. Paths have no short form off Windows, so both forms are
 * the path itself.
 */
public class PlatformManager {

    public boolean hasCapability(PlatformManagerCapabilities capability) {
        return capability == PlatformManagerCapabilities.ProcidDllMerged;
    }

    public String getShortPathName(String path) {
        return path;
    }

    public String getLongPathName(String path) {
        return path;
    }
}
