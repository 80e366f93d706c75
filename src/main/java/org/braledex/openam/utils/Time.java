package org.braledex.openam.utils;

/**
 * The server's clock.
 */
public final class Time {

    private Time() {
    }

    /**
     * The current time in milliseconds since the epoch.
     *
     * @return the current time
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
