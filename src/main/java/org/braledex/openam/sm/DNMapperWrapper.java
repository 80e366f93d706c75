/*
 * Exposes the static DNMapper conversions of an org name, to a DN and to a realm name, as instance
 * methods.
 */
package org.braledex.openam.sm;

import com.sun.identity.sm.DNMapper;

public class DNMapperWrapper {
    public String orgNameToDN(String orgName) {
        return DNMapper.orgNameToDN(orgName);
    }

    public String orgNameToRealmName(String orgName) {
        return DNMapper.orgNameToRealmName(orgName);
    }
}
