package ru.quasatec.utils;

import java.util.Arrays;

import ru.quasatec.player.Language;

/**
 * Stand-in for the host's track choice.
 */
public class PlayerUtil {

    public enum LanguageType {
        AUDIO, SUBTITLE
    }

    /**
     * The track of tracks that is the asked one, or else has its source and id (and its name, where
     * several do); when none matches, the first track for AUDIO and null for SUBTITLE.
     */
    public static Language switchLanguage(Language asked, Language[] tracks, LanguageType type) {
        if (Arrays.asList(tracks).contains(asked)) {
            return asked;
        }
        return find(asked.getName(), asked.getId(), String.valueOf(asked.getSource()), tracks, type);
    }

    /** The asked track as "name;id;language;source", or null when none is set. */
    public static Language switchLanguage(String asked, Language[] tracks, LanguageType type) {
        String[] parts = asked == null ? new String[4] : asked.split(";", -1);
        return find(parts[0], parts[1], parts[3], tracks, type);
    }

    private static Language find(String name, String id, String source, Language[] tracks, LanguageType type) {
        Language match = null;
        for (Language track : tracks) {
            if (track.getId().equals(id) && String.valueOf(track.getSource()).equals(source)
                    && (match == null || String.valueOf(name).equals(String.valueOf(track.getName())))) {
                match = track;
            }
        }
        if (match == null && type == LanguageType.AUDIO && tracks.length > 0) {
            match = tracks[0];
        }
        return match;
    }
}
