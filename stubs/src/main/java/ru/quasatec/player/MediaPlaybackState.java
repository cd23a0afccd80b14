package ru.quasatec.player;

/**
 * Stand-in for the host's player API: the state of playback; Failed carries the reason.
 */
public enum MediaPlaybackState {
    Opening, Playing, Paused, Closed, Failed;

    private volatile String details;

    public void setDetails(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
