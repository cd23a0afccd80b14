package ru.quasatec.player;

import java.util.Locale;

/**
 * Stand-in for the host's player API: an audio or subtitle track.
 */
public class Language {

    /** Bibliographic codes that containers use, where they differ from the terminology ones. */
    private static final String BIBLIOGRAPHIC = "alb:sq arm:hy baq:eu bur:my chi:zh cze:cs dut:nl fre:fr geo:ka "
            + "ger:de gre:el ice:is mac:mk mao:mi may:ms per:fa rum:ro slo:sk tib:bo wel:cy";

    private final LanguageSource source;
    private final String id;
    private String name;
    private String sourceInfo;
    private Locale language;

    public Language(LanguageSource source, String id) {
        this.source = source;
        this.id = id;
    }

    public LanguageSource getSource() {
        return source;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSourceInfo() {
        return sourceInfo;
    }

    public void setSourceInfo(String sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    public Locale getLanguage() {
        return language;
    }

    public void setLanguage(Locale language) {
        this.language = language;
    }

    /** A two- or three-letter code, such as "en", "eng" or "ger" as the player reports it. */
    public void setLanguage(String code) {
        int bibliographic = BIBLIOGRAPHIC.indexOf(code + ":");
        if (code.length() == 3 && bibliographic >= 0) {
            code = BIBLIOGRAPHIC.substring(bibliographic + 4, bibliographic + 6);
        }
        for (String iso : Locale.getISOLanguages()) {
            Locale locale = new Locale(iso);
            if (iso.equals(code) || locale.getISO3Language().equals(code)) {
                this.language = locale;
                return;
            }
        }
        this.language = new Locale(code);
    }

    @Override
    public String toString() {
        return source + " " + id + " " + name + " (" + language + ")";
    }
}
