package com.iplanet.dpro.session;

/**
 * Thrown when a caller tries to set a protected session property.
 */
public class ProtectedPropertySessionException extends SessionException {

    public ProtectedPropertySessionException(String message) {
        super(message);
    }
}
