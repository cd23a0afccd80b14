/*
 * Declares the operations a player's on-screen control panel exposes: showing, hiding and closing
 * it, reflecting playback state, volume, position, duration and download progress, enabling
 * individual buttons, switching stream mode, and handing out the listener that reacts to its
 * buttons. Implementations are not part of this code.
 */
package ru.quasatec.plugins.zplayerswt;

/**
 * Интерфейс для управления контролсами плеера.
 * 
 * 
 */
public interface IPlayerControls {

    void show() ;

    boolean isShow();

    void hide() ;
    
    void setVisible(boolean visible);

    boolean isVisible();

    void close() ;

    boolean isOverControls();

    boolean hasFocus() ;

    void prepare() ;

    void setDownloadPercent(double downloadPercent);

    double getDownloadPercent() ;
    
    boolean setVolume(int volume);

    void setCurrentTimeSecs(double seconds) ;

    void updateMuteIndicator(boolean muted);

    void setPlaying(boolean playing) ;
    
    double getDurationInSeconds();
    
    void setDurationInSeconds(double seconds);
    
    void setPlayEnabled(boolean enable);

    void setPrevButtonEnabled(boolean enable) ;
    
    void setNextButtonEnabled(boolean enable) ;
    
    void setSubsMenuEnabled(boolean enable) ;

    boolean isDisposedOrNull();

    int getHeight();

    void setStreamMode(boolean streamMode);
    
    boolean isStreamMode();
    
    IPlayerControlsListener getListener();

}
