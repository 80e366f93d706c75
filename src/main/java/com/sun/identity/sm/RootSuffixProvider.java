package com.sun.identity.sm;

import com.iplanet.am.util.SystemProperties;
import com.iplanet.services.ldap.LDAPServiceException;

/**
 * Gives the root suffix under which the configuration entries are kept.
 */
public final class RootSuffixProvider {

    private static final String ROOT_SUFFIX = "com.sun.identity.sm.root_suffix";

    private RootSuffixProvider() {
    }

    /**
     * The root suffix setting, e.g. dc=example,dc=com.
     *
     * @throws LDAPServiceException when it is unset
     */
    public static String getLdapRootSuffix() throws LDAPServiceException {
        String rootSuffix = SystemProperties.get(ROOT_SUFFIX, null);
        if (rootSuffix == null) {
            throw new LDAPServiceException("The root suffix " + ROOT_SUFFIX + " is unset");
        }
        return rootSuffix;
    }
}
