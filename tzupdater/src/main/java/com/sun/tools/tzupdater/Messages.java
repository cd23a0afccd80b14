package com.sun.tools.tzupdater;

import java.util.ResourceBundle;

/**
 * The tool's texts, formatted with String.format from the messages bundle.
 */
class Messages {

    private static final ResourceBundle BUNDLE
        = ResourceBundle.getBundle("com.sun.tools.tzupdater.resources.messages");

    static String printf(String key, Object... args) {
        return String.format(BUNDLE.getString(key), args);
    }
}
