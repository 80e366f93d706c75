package com.sun.identity.sm;

import com.iplanet.am.util.SystemProperties;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The services kept in LDAP under file-based configuration.
 */
public final class FileBasedConfigServiceList {

    static final String LDAP_SERVICES = "com.sun.identity.sm.filebased_ldap_services";

    private FileBasedConfigServiceList() {
    }

    /**
     * The names in the comma-separated setting; none by default.
     */
    public static Set<String> getLdapServices() {
        return Arrays.stream(SystemProperties.get(LDAP_SERVICES, "").split(","))
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .collect(Collectors.toSet());
    }
}
