package ru.quasatec.player;

import org.eclipse.swt.widgets.Composite;

/**
 * Stand-in for the host's player API: a media player that plays inside an SWT container.
 */
public interface IMediaPlayer {

    void play(String mrl, Composite playerContainer, PlayerOptions options);

    void restart();

    void stop();

    void pause();

    void resume();

    MediaPlaybackState getCurrentState();

    double getDuration();

    double getPosition();

    void setPosition(double seconds);

    int getVolume();

    void setVolume(int volume);

    void mute(boolean mute);

    boolean isMute();

    Language[] getAudioTracks();

    String getActiveAudioTrackId();

    void setAudioTrack(Language track);

    Language[] getSubtitles();

    String getActiveSubtitleId();

    void setSubtitles(Language subtitle, boolean report);

    void addExternalSubtitle(String path);

    void screenshot();

    void setAspectRatio(float aspectRatio);

    void zoomIn();

    void zoomOut();

    void zoomReset();

    void addStateListener(StateListener listener);

    void addPositionListener(PositionListener listener);

    void addVolumeListener(VolumeListener listener);

    void addBufferingListener(IBufferingListener listener);

    void addMetaDataListener(MetaDataListener listener);

    void addActivityListener(ActivityListener listener);

    void addStartOnlineListener(StartOnlineListener listener);
}
