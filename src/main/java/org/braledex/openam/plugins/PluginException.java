package org.braledex.openam.plugins;

/**
 * A plugin, or the server's handling of one, failed.
 */
public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
