package ru.quasatec.player;

/**
 * Stand-in for the host's player API: a listener of the media player.
 */
public interface StateListener {

    void stateChanged(MediaPlaybackState state);
}
