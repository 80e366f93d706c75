package com.iplanet.am.util;

/**
 * The server's settings, read from JVM system properties.
 */
public final class SystemProperties {

    private SystemProperties() {
    }

    /**
     * Reads a setting.
     *
     * @param key the setting's name
     * @param defaultValue the value when the setting is unset
     * @return the setting's value
     */
    public static String get(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /**
     * Reads a true or false setting.
     *
     * @param key the setting's name
     * @param defaultValue the value when the setting is unset
     * @return the setting's value
     */
    public static boolean getAsBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
