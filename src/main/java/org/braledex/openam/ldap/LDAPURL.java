package org.braledex.openam.ldap;

import com.unboundid.ldap.sdk.LDAPException;

/**
 * A directory server's address, from an ldap:// or ldaps:// URL.
 *
 * @param host the server's host
 * @param port the server's port (389 or 636 when the URL names none)
 * @param ssl whether the URL is ldaps://
 */
public record LDAPURL(String host, int port, boolean ssl) {

    /**
     * Parses an ldap:// or ldaps:// URL.
     *
     * @throws IllegalArgumentException when the string is no LDAP URL
     */
    public static LDAPURL valueOf(String url) {
        try {
            com.unboundid.ldap.sdk.LDAPURL parsed = new com.unboundid.ldap.sdk.LDAPURL(url);
            return new LDAPURL(parsed.getHost(), parsed.getPort(), "ldaps".equals(parsed.getScheme()));
        } catch (LDAPException e) {
            throw new IllegalArgumentException("Invalid LDAP URL: " + url, e);
        }
    }
}
