package ru.quasatec.player.swt;

/**
 * Stand-in for the host's player API: the player view the host shows.
 */
public interface IPlayer {

    void play(String mrl);

    /** Stops playback; with restart the view is kept for the next play, otherwise disposed. */
    void closePlayer(boolean restart);
}
