/*
 * A search result pairing a DN with its attributes. Equality combines a case-insensitive DN with
 * exact equality of the attribute maps.
 */
package com.sun.identity.sm;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A configuration entry found by a search: its DN and attributes.
 */
public class SMSDataEntry {

    private final String dn;
    /**
     * The map is kept as given, so later changes by the caller show up in this entry and in its
     * hash.
     */
    private final Map<String, Set<String>> attributes;

    public SMSDataEntry(String dn, Map<String, Set<String>> attributes) {
        this.dn = dn;
        this.attributes = attributes;
    }

    public String getDN() {
        return dn;
    }

    public Map<String, Set<String>> getAttributes() {
        return attributes;
    }

    @Override
    public boolean equals(Object other) {
        // dc=A with {cn=[x]} equals dc=a with {cn=[x]}, but not dc=a with {cn=[X]}.
        return other instanceof SMSDataEntry && dn.equalsIgnoreCase(((SMSDataEntry) other).dn)
                && attributes.equals(((SMSDataEntry) other).attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dn.toLowerCase(), attributes);
    }

    @Override
    public String toString() {
        // The output is the DN directly followed by the map, e.g. dc=example,dc=com{dc=[example]}.
        return dn + attributes;
    }
}
