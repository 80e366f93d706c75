/*
 * Reads the configuration store's directory connection settings from system properties that share
 * one prefix. Each getter reads its setting again on every call and falls back to a default when
 * the setting is unset. The number settings all go through one parser.
 */
package com.sun.identity.sm.ldap;

import com.iplanet.am.util.SystemProperties;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openam.ldap.LDAPURL;
import org.braledex.openam.sm.ConnectionConfig;

/**
 * The configuration store's directory connection, from the com.sun.identity.sm.ldap.* settings.
 */
class SmsLdapConnectionConfig implements ConnectionConfig {

    private static final String PREFIX = "com.sun.identity.sm.ldap.";

    /**
     * The URLs in the order given: the first is the preferred server.
     */
    @Override
    public Set<LDAPURL> getLDAPURLs() {
        return Arrays.stream(SystemProperties.get(PREFIX + "urls", "").split("[\\s,]+"))
                .filter(url -> !url.isEmpty())
                .map(LDAPURL::valueOf)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public String getBindDN() {
        // Null when unset, unlike the password, which defaults to empty.
        return SystemProperties.get(PREFIX + "bind_dn", null);
    }

    @Override
    public char[] getBindPassword() {
        // An unset password gives an empty array, not null.
        return SystemProperties.get(PREFIX + "bind_password", "").toCharArray();
    }

    @Override
    public int getMaxConnections() {
        return getInt("max_connections", 10);
    }

    @Override
    public int getMinConnections() {
        return getInt("min_connections", 1);
    }

    /**
     * In seconds.
     */
    @Override
    public int getLdapHeartbeat() {
        return getInt("heartbeat", 10);
    }

    @Override
    public boolean isAffinityEnabled() {
        return SystemProperties.getAsBoolean(PREFIX + "affinity_enabled", false);
    }

    private int getInt(String name, int defaultValue) {
        // The trim lets " 20 " parse as 20; text that is not an integer throws
        // NumberFormatException.
        return Integer.parseInt(SystemProperties.get(PREFIX + name, String.valueOf(defaultValue)).trim());
    }
}
