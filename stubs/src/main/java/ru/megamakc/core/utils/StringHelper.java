package ru.megamakc.core.utils;

import java.util.List;

/**
 * Stand-in for the host's string helpers.
 */
public class StringHelper {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The elements as text, null as empty, joined by the separator. */
    public static String concat(List<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            sb.append(i > 0 ? separator : "").append(item == null ? "" : item);
        }
        return sb.toString();
    }

    public static String quote(String s) {
        return "\"" + s.replace("\"", "\\\"") + "\"";
    }
}
