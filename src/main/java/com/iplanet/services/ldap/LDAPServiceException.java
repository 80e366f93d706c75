package com.iplanet.services.ldap;

/**
 * Thrown when the directory settings can't be had.
 */
public class LDAPServiceException extends Exception {

    public LDAPServiceException(String message) {
        super(message);
    }
}
