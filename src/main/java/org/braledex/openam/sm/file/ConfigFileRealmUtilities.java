package org.braledex.openam.sm.file;

import org.braledex.opendj.ldap.Dn;

/**
 * Relations between realm DNs.
 */
public final class ConfigFileRealmUtilities {

    private ConfigFileRealmUtilities() {
    }

    /**
     * Tells whether a realm is directly below another.
     */
    public static boolean isChildRealm(String parentRealmDn, String realmDn) {
        return Dn.valueOf(parentRealmDn).isParentOf(Dn.valueOf(realmDn));
    }
}
