package ru.quasatec.player;

/**
 * Stand-in for the host's player API: a listener of the media player.
 */
public interface IBufferingListener {

    /** Percent of the cache needed to play. */
    void buffering(double percent);
}
