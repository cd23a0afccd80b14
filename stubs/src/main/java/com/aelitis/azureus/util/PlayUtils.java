package com.aelitis.azureus.util;

/**
 * Stand-in for the host's play helpers.
 */
public class PlayUtils {

    /** By the file's extension. */
    public static boolean isAudioFile(String name) {
        return name.toLowerCase().matches(".*\\.(mp3|ogg|oga|opus|flac|wav|aac|m4a|wma|ape|mka)");
    }
}
