package com.iplanet.dpro.session;

/**
 * Thrown when a session operation fails.
 */
public class SessionException extends Exception {

    public SessionException(String message) {
        super(message);
    }
}
