package ru.quasatec.platform;

/**
 * Stand-in for the host's platform layer: what it can do.
 */
public enum PlatformManagerCapabilities {
    ProcidDllMerged
}
