package com.iplanet.sso;

/**
 * Thrown when a single sign-on token is invalid or can't be used.
 */
public class SSOException extends Exception {

    public SSOException(String message) {
        super(message);
    }
}
