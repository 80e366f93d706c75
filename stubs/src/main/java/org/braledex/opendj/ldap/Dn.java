// Stand-in for the maker's LDAP SDK DN; the UnboundID LDAP SDK parses and compares.
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

/**
 * A distinguished name.
 */
public final class Dn {

    private final DN dn;

    private Dn(DN dn) {
        this.dn = dn;
    }

    /**
     * Parses a DN.
     *
     * @param dn the DN's string form
     * @return the DN
     * @throws IllegalArgumentException when the string is no DN
     */
    public static Dn valueOf(String dn) {
        try {
            return new Dn(new DN(dn));
        } catch (LDAPException e) {
            throw new IllegalArgumentException("Invalid DN: " + dn, e);
        }
    }

    /**
     * The first RDN, or null for the empty DN.
     */
    public Rdn rdn() {
        return dn.getRDN() == null ? null : new Rdn(dn.getRDN());
    }

    /**
     * The parent DN, or null when there is none.
     */
    public Dn parent() {
        DN parent = dn.getParent();
        return parent == null ? null : new Dn(parent);
    }

    public int size() {
        return dn.getRDNs().length;
    }

    /**
     * Tells whether this DN is the immediate parent of another.
     */
    public boolean isParentOf(Dn other) {
        return dn.isAncestorOf(other.dn, false) && other.size() == size() + 1;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Dn && dn.equals(((Dn) other).dn);
    }

    @Override
    public int hashCode() {
        return dn.hashCode();
    }

    @Override
    public String toString() {
        return dn.toString();
    }

    /**
     * A relative distinguished name: the first part of a DN.
     */
    public static final class Rdn {

        private final com.unboundid.ldap.sdk.RDN rdn;

        Rdn(com.unboundid.ldap.sdk.RDN rdn) {
            this.rdn = rdn;
        }

        public Ava getFirstAva() {
            return new Ava(rdn.getAttributeNames()[0], rdn.getAttributeValues()[0]);
        }

        @Override
        public String toString() {
            return rdn.toString();
        }
    }

    /**
     * An attribute type and value of an RDN.
     */
    public static final class Ava {

        private final String type;
        private final String value;

        Ava(String type, String value) {
            this.type = type;
            this.value = value;
        }

        public String getAttributeType() {
            return type;
        }

        public CharSequence getAttributeValue() {
            return value;
        }
    }
}
