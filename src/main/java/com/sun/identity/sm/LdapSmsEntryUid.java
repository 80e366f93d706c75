/*
 * Identifies a store entry by its DN together with its data store. Because DN case is ignored,
 * uids that differ only in DN capitalisation act as one key in sets and maps.
 */
package com.sun.identity.sm;

import java.util.Objects;

import org.braledex.openam.services.datastore.DataStoreId;

/**
 * The uid of an entry kept by DN in a data store.
 */
public final class LdapSmsEntryUid implements SmsEntryUid {

    /**
     * The DN must not be null, since equals and hashCode dereference it.
     */
    private final String dn;
    private final DataStoreId dataStoreId;

    private LdapSmsEntryUid(String dn, DataStoreId dataStoreId) {
        this.dn = dn;
        this.dataStoreId = dataStoreId;
    }

    /**
     * The uid of an entry in the default data store.
     */
    public static LdapSmsEntryUid of(String dn) {
        return of(dn, DataStoreId.DEFAULT);
    }

    public static LdapSmsEntryUid of(String dn, DataStoreId dataStoreId) {
        return new LdapSmsEntryUid(dn, dataStoreId);
    }

    @Override
    public String getUid() {
        // Only the DN is returned; the data store is not part of the uid string.
        return dn;
    }

    public DataStoreId getDataStoreId() {
        return dataStoreId;
    }

    @Override
    public boolean equals(Object other) {
        // For example, dc=Example and dc=example in DEFAULT are equal, but the same DN in two
        // different data stores is not.
        return other instanceof LdapSmsEntryUid && dn.equalsIgnoreCase(((LdapSmsEntryUid) other).dn)
                && dataStoreId.equals(((LdapSmsEntryUid) other).dataStoreId);
    }

    @Override
    public int hashCode() {
        // The DN is lower-cased so that uids equal under equalsIgnoreCase also hash alike.
        return Objects.hash(dn.toLowerCase(), dataStoreId);
    }

    @Override
    public String toString() {
        return dn + " (" + dataStoreId + ")";
    }
}
