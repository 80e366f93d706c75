package com.sun.identity.sm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.util.Map;
import java.util.Set;

import javax.naming.directory.ModificationItem;

/**
 * A store of configuration entries: a DN with attributes, each with a set of values.
 */
public interface SMSObject {

    /**
     * Reads an entry's attributes.
     *
     * @return the attributes, or null when there is no such entry
     */
    Map<String, Set<String>> read(SSOToken token, SmsEntryUid uid) throws SMSException, SSOException;

    void create(SSOToken token, SmsEntryUid uid, Map attributes) throws SMSException, SSOException;

    void modify(SSOToken token, SmsEntryUid uid, ModificationItem[] mods) throws SMSException, SSOException;

    void delete(SSOToken token, SmsEntryUid uid) throws SMSException, SSOException;

    /**
     * The DNs of the realms below a realm whose name matches the filter.
     */
    Set<String> searchSubOrgNames(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            boolean sortResults, boolean ascendingOrder, boolean recursive) throws SMSException, SSOException;

    /**
     * The DNs of the realms whose attribute of the service holds one of the values.
     */
    Set<String> searchOrganizationNames(SSOToken token, SmsEntryUid uid, int numOfEntries, boolean sortResults,
            boolean ascendingOrder, String serviceName, String attrName, Set values)
            throws SMSException, SSOException;

    /**
     * The names of the entries directly below an entry that match the name filter.
     */
    Set<String> subEntries(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries, boolean sortResults,
            boolean ascendingOrder) throws SMSException, SSOException;

    /**
     * The names of the entries directly below an entry whose sub-schema id is the sidFilter.
     */
    Set<String> schemaSubEntries(SSOToken token, SmsEntryUid uid, String filter, String sidFilter, int numOfEntries,
            boolean sortResults, boolean ascendingOrder) throws SMSException, SSOException;

    /**
     * The names (first RDN values) of the entries at and below an entry that match the LDAP filter.
     */
    Set<String> search(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries, int timeLimit,
            boolean sortResults, boolean ascendingOrder) throws SMSException, SSOException;

    /**
     * The entries at and below an entry that match the LDAP filter.
     */
    CloseableIterator<SMSDataEntry> search(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            int timeLimit, boolean sortResults, boolean ascendingOrder, Set<String> excludes)
            throws SMSException, SSOException;

    boolean entryExists(SSOToken token, SmsEntryUid uid);

    /**
     * Sets the listener told of each change to the entries.
     */
    void registerCallbackHandler(SMSObjectListener changeListener) throws SMSException;

    void deregisterCallbackHandler();

    String getRootSuffix() throws SMSException;

    /**
     * Releases what the store holds.
     */
    default void shutdown() {
    }
}
