package ru.quasatec.player;

/**
 * Stand-in for the host's player API: a listener of the media player.
 */
public interface VolumeListener {

    void volumeChanged(int volume);
}
