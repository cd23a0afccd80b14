package ru.quasatec.player;

/**
 * Stand-in for the host's player API: where a track comes from.
 */
public enum LanguageSource {
    STREAM, FILE
}
