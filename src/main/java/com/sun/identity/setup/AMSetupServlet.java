package com.sun.identity.setup;

import com.iplanet.am.util.SystemProperties;

/**
 * What the server's setup left: whether it is configured, and where its configuration files are.
 */
public final class AMSetupServlet {

    static final String CONFIGURED = "com.sun.identity.setup.configured";
    static final String CONFIGURATION_DIRECTORY = "com.sun.identity.setup.configuration_directory";

    private AMSetupServlet() {
    }

    /**
     * Tells whether the server has been set up.
     */
    public static boolean isConfigured() {
        return SystemProperties.getAsBoolean(CONFIGURED, false);
    }

    /**
     * The folder that holds the file-based configuration.
     */
    public static String getConfigurationFileDirectory() {
        return SystemProperties.get(CONFIGURATION_DIRECTORY, null);
    }
}
