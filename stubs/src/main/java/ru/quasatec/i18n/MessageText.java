package ru.quasatec.i18n;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Stand-in for the host's texts: its own bundle and the plugins' bundles, in the current locale.
 * In a text, {0}, {1}... stand for the parameters.
 */
public class MessageText {

    private static final String[] LANGUAGES = {"en", "ru"};
    private static final Map<String, ClassLoader> BUNDLES = new LinkedHashMap<String, ClassLoader>();
    private static final Map<String, String> MESSAGES = new HashMap<String, String>();
    private static Locale currentLocale = Locale.ENGLISH;

    static {
        integratePluginMessages(null, "ru.quasatec.internat.MessagesBundle", MessageText.class.getClassLoader());
    }

    public static synchronized void integratePluginMessages(String path, String baseName, ClassLoader loader) {
        BUNDLES.put(baseName, loader);
        ResourceBundle bundle = ResourceBundle.getBundle(baseName, currentLocale, loader,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        for (String key : bundle.keySet()) {
            MESSAGES.put(key, bundle.getString(key));
        }
    }

    public static synchronized Map<String, String> getMessages() {
        return new HashMap<String, String>(MESSAGES);
    }

    /** The codes of the host's languages, comma-separated. */
    public static String getLanguages() {
        return String.join(",", LANGUAGES);
    }

    public static synchronized void changeLocale(String languageCode, boolean force) {
        if (!force && currentLocale.getLanguage().equals(languageCode)) {
            return;
        }
        currentLocale = new Locale(languageCode);
        MESSAGES.clear();
        for (Map.Entry<String, ClassLoader> bundle : new LinkedHashMap<String, ClassLoader>(BUNDLES).entrySet()) {
            integratePluginMessages(null, bundle.getKey(), bundle.getValue());
        }
    }

    public static synchronized String getString(String key) {
        String text = MESSAGES.get(key);
        return text == null ? key : text;
    }

    public static String getString(String key, String[] params) {
        String text = getString(key);
        for (int i = 0; params != null && i < params.length; i++) {
            text = text.replace("{" + i + "}", params[i]);
        }
        return text;
    }

    public static synchronized Locale getCurrentLocale() {
        return currentLocale;
    }
}
