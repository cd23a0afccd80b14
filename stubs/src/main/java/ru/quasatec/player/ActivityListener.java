package ru.quasatec.player;

/**
 * Stand-in for the host's player API: a listener of the media player.
 */
public interface ActivityListener {

    void mouseMoved(int x, int y);

    void mouseDoubleClick(int x, int y);

    void mouseClick(int button, int x, int y);

    void mouseExited();

    void mouseScrolled(int count);
}
