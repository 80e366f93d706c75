package com.sun.identity.sm.ldap;

import com.unboundid.ldap.sdk.Filter;

import java.util.Set;

/**
 * LDAP helpers of the configuration store.
 */
public final class SMSLdapUtils {

    private SMSLdapUtils() {
    }

    /**
     * The filter that selects realms whose attribute of a service holds one of the values. A realm keeps its
     * service attributes as sunKeyValue "name=value" values.
     *
     * @param serviceName the service whose attribute it is
     * @param attrName the attribute
     * @param values the values, any of which selects the realm
     * @return the LDAP filter
     */
    public static String getOrganisationAttributeFilter(String serviceName, String attrName, Set<?> values) {
        return Filter.createORFilter(values.stream()
                .map(value -> Filter.createEqualityFilter("sunKeyValue", attrName + "=" + value))
                .toArray(Filter[]::new)).toString();
    }
}
