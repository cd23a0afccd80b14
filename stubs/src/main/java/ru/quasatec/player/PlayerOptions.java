package ru.quasatec.player;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's player API: how a file is played. Besides volume and start position,
 * the options are named values: "audio", "streaming", "broadcast", "autosync" (Boolean),
 * "extraArgs" (a Map with "add" and "remove" arrays), "initialSubtitlesName" and what the host
 * and player store there.
 */
public class PlayerOptions {

    private final Map<String, Object> options = new HashMap<String, Object>();
    private int volume = 50;
    private double startPosition;

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public double getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(double startPosition) {
        this.startPosition = startPosition;
    }

    public synchronized Object getOption(String name) {
        return options.get(name);
    }

    public synchronized void setOption(String name, Object value) {
        options.put(name, value);
    }

    private boolean isSet(String name) {
        return Boolean.TRUE.equals(getOption(name));
    }

    public boolean isAudio() {
        return isSet("audio");
    }

    public boolean isStreaming() {
        return isSet("streaming");
    }

    public boolean isBroadcast() {
        return isSet("broadcast");
    }

    public boolean getAutosync() {
        return isSet("autosync");
    }

    public Map getExtraArgs() {
        return (Map) getOption("extraArgs");
    }

    public String getInitialSubtitlesName() {
        return (String) getOption("initialSubtitlesName");
    }
}
