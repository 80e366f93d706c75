package org.braledex.openam.sm;

import java.util.Set;

import org.braledex.openam.ldap.LDAPURL;

/**
 * Connection configuration
 */
public interface ConnectionConfig {

    /**
     * Returns the set of Directory servers to which to connect.
     *
     * @return Returns the set of Directory servers to which to connect.
     */
    Set<LDAPURL> getLDAPURLs();

    /**
     * Returns the Bind DN service account to use for authentication.
     *
     * @return Returns the Bind DN service account to use for authentication.
     */
    String getBindDN();

    /**
     * Returns the password to use for the Bind DN service account.
     *
     * @return Returns the password to use for the Bind DN service account.
     */
    char [] getBindPassword();

    /**
     * Returns the maximum allowed connections.
     *
     * @return Returns the maximum allowed connections.
     */
    int getMaxConnections();

    /**
     * Returns the minimum allowed connections.
     *
     * @return Returns the minimum allowed connections.
     */
    int getMinConnections();

    /**
     * Returns the period with which the heartbeat should be run against the datastore.
     *
     * @return The heartbeat period.
     */
    int getLdapHeartbeat();

    /**
     * Returns whether affinity is enabled.
     *
     * @return whether affinity is enabled.
     */
    boolean isAffinityEnabled();
}
