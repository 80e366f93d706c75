package org.braledex.openam.plugins;

/**
 * How the server is starting, as told to each plugin's {@link AmPlugin#onStartup(StartupType)}.
 */
public enum StartupType {
    /** The first start, right after the server was set up. */
    FIRST_TIME_INSTALL,
    /** Any later start. */
    NORMAL_STARTUP
}
