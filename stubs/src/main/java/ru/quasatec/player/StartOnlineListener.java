package ru.quasatec.player;

/**
 * Stand-in for the host's player API: a listener of the media player.
 */
public interface StartOnlineListener {

    void startSuccess(String mrl);

    void startFail(String mrl);
}
