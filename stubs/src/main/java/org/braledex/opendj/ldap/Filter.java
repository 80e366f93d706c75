// Stand-in for the maker's LDAP SDK filter; the UnboundID LDAP SDK parses and matches.
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.LDAPException;

/**
 * An LDAP search filter.
 */
public final class Filter {

    private final com.unboundid.ldap.sdk.Filter filter;

    private Filter(com.unboundid.ldap.sdk.Filter filter) {
        this.filter = filter;
    }

    /**
     * Parses a filter.
     *
     * @param filter the filter's string form
     * @return the filter
     * @throws IllegalArgumentException when the string is no filter
     */
    public static Filter valueOf(String filter) {
        try {
            return new Filter(com.unboundid.ldap.sdk.Filter.create(filter));
        } catch (LDAPException e) {
            throw new IllegalArgumentException("Invalid filter: " + filter, e);
        }
    }

    /**
     * Matches an entry against this filter.
     *
     * @param entry the entry
     * @return the result of the match
     */
    public ConditionResult matches(Entry entry) {
        com.unboundid.ldap.sdk.Entry ldapEntry = new com.unboundid.ldap.sdk.Entry(entry.getName());
        entry.getAttributes().forEach((name, values) -> ldapEntry.addAttribute(name, values.toArray(new String[0])));
        try {
            return filter.matchesEntry(ldapEntry) ? ConditionResult.TRUE : ConditionResult.FALSE;
        } catch (LDAPException e) {
            return ConditionResult.UNDEFINED;
        }
    }

    @Override
    public String toString() {
        return filter.toString();
    }

    /**
     * The result of matching a filter.
     */
    public enum ConditionResult {
        TRUE, FALSE, UNDEFINED;

        public boolean toBoolean() {
            return this == TRUE;
        }
    }
}
