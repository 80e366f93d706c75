package org.braledex.openam.utils;

/**
 * Helpers for strings.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Tells whether a string is null, empty or only whitespace.
     *
     * @param value the string
     * @return true when it is blank
     */
    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
