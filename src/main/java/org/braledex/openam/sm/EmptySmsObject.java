/*
 * Implements the configuration store interface with no data behind it. Every read, lookup and
 * search comes back null, empty or false, every write throws, and change listeners are dropped.
 * When DataStoreLookup.getAllIds is given this object, subEntries yields nothing, so the result
 * holds only DataStoreId.DEFAULT.
 */
package org.braledex.openam.sm;

import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.CloseableIterator;
import com.sun.identity.sm.CloseableIterators;
import com.sun.identity.sm.SMSDataEntry;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SMSObject;
import com.sun.identity.sm.SMSObjectListener;
import com.sun.identity.sm.SmsEntryUid;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.ModificationItem;

/**
 * An SMSObject that holds nothing: reads find nothing and writes are refused.
 */
public class EmptySmsObject implements SMSObject {

    /**
     * Error code carried by every refused write; create, modify and delete all throw with this
     * code and the same message.
     */
    private static final String CANNOT_MODIFY = "sms-entry-cannot-modify";

    @Override
    public Map<String, Set<String>> read(SSOToken token, SmsEntryUid uid) {
        // Answers null rather than an empty map, so a caller reading an entry must check for null
        // before using its attributes.
        return null;
    }

    @Override
    public void create(SSOToken token, SmsEntryUid uid, Map attributes) throws SMSException {
        // The write is refused with an exception rather than dropped, so a caller is never left
        // believing data was stored.
        throw new SMSException("Empty configuration store", CANNOT_MODIFY);
    }

    @Override
    public void modify(SSOToken token, SmsEntryUid uid, ModificationItem[] mods) throws SMSException {
        throw new SMSException("Empty configuration store", CANNOT_MODIFY);
    }

    @Override
    public void delete(SSOToken token, SmsEntryUid uid) throws SMSException {
        throw new SMSException("Empty configuration store", CANNOT_MODIFY);
    }

    @Override
    public Set<String> searchSubOrgNames(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            boolean sortResults, boolean ascendingOrder, boolean recursive) {
        // Every search form gives back the immutable empty set, so adding to the result throws
        // UnsupportedOperationException.
        return Collections.emptySet();
    }

    @Override
    public Set<String> searchOrganizationNames(SSOToken token, SmsEntryUid uid, int numOfEntries,
            boolean sortResults, boolean ascendingOrder, String serviceName, String attrName, Set values) {
        return Collections.emptySet();
    }

    @Override
    public Set<String> subEntries(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            boolean sortResults, boolean ascendingOrder) {
        return Collections.emptySet();
    }

    @Override
    public Set<String> schemaSubEntries(SSOToken token, SmsEntryUid uid, String filter, String sidFilter,
            int numOfEntries, boolean sortResults, boolean ascendingOrder) {
        return Collections.emptySet();
    }

    @Override
    public Set<String> search(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries, int timeLimit,
            boolean sortResults, boolean ascendingOrder) {
        return Collections.emptySet();
    }

    @Override
    public CloseableIterator<SMSDataEntry> search(SSOToken token, SmsEntryUid uid, String filter,
            int numOfEntries, int timeLimit, boolean sortResults, boolean ascendingOrder, Set<String> excludes) {
        // Wraps the JDK's empty iterator so that this search form still hands back a closeable
        // iterator, one with no entries.
        return CloseableIterators.wrap(Collections.emptyIterator());
    }

    @Override
    public boolean entryExists(SSOToken token, SmsEntryUid uid) {
        // Agrees with read: an entry that read reports as absent is also reported here as not
        // existing.
        return false;
    }

    /**
     * The listener is not kept, so no change events are ever delivered, and the deregister method
     * below has nothing to undo.
     */
    @Override
    public void registerCallbackHandler(SMSObjectListener changeListener) {
    }

    @Override
    public void deregisterCallbackHandler() {
    }

    @Override
    public String getRootSuffix() {
        // Returns null, as there is no directory tree whose suffix entries could sit under.
        return null;
    }
}
