/*
 * Declares the callbacks a control panel fires when its buttons, volume, position slider or
 * fullscreen toggle are used, and when its shell is deactivated.
 */
package ru.quasatec.plugins.zplayerswt;

/**
 * Интерфейс для обработки событий кнопок управления плеером.
 * 
 * 
 */
public interface IPlayerControlsListener {

    void playPauseButtonPressed();
    
    void volumeChanged(int percent);
    
    void muteButtonPressed();

    void prevButtonPressed();

    void nextButtonPressed();

    void shutdownButtonPressed();
    
    void languageButtonPressed();
    
    void positionChanged(double seconds);
    
    void fullscreenButtonPressed();
    
    void shellDeactivated();
    
}
