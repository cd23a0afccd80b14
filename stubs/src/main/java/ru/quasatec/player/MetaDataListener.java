package ru.quasatec.player;

import java.util.List;

/**
 * Stand-in for the host's player API: what the media player learns about the file.
 */
public interface MetaDataListener {

    void receivedDuration(double seconds);

    void receivedVideoResolution(int width, int height);

    void receivedDisplayResolution(int width, int height);

    void foundSubtitle(Language subtitle);

    void activeSubtitleChanged(String subtitleId, LanguageSource source);

    /** A null subtitle: subtitles are hidden. */
    void activeSubtitleChanged(Language subtitle, List<String> subtitleIds);

    void activeAudioTrackChanged(String audioTrackId, List<String> audioTrackIds);
}
