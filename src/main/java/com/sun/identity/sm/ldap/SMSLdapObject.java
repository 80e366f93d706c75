/*
 * Implements SMSObject on an UnboundID LDAPConnectionPool built once by the constructor. Each
 * read, write and search borrows connections from that pool and turns LDAP errors into
 * SMSException. create, modify and delete tell the registered listener only after the directory
 * accepts the write. Name searches go through one private search that returns nothing for a
 * missing base and the partial results for a hit limit. They then reduce entries to full DNs or to
 * first RDN values, optionally sorted case-insensitively, in insertion-ordered sets. create first
 * adds any missing parent entries below the root suffix.
 */
package com.sun.identity.sm.ldap;

import com.iplanet.services.ldap.LDAPServiceException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.CloseableIterator;
import com.sun.identity.sm.CloseableIterators;
import com.sun.identity.sm.RootSuffixProvider;
import com.sun.identity.sm.SMSDataEntry;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SMSObject;
import com.sun.identity.sm.SMSObjectListener;
import com.sun.identity.sm.SmsEntryUid;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.FailoverServerSet;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.GetEntryLDAPConnectionPoolHealthCheck;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RoundRobinServerSet;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.SubtreeDeleter;
import com.unboundid.util.SubtreeDeleterResult;
import com.unboundid.util.ssl.SSLUtil;

import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.net.SocketFactory;

import org.braledex.openam.ldap.LDAPURL;
import org.braledex.openam.sm.ConnectionConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration store on a directory server, reached through a pool of connections made with the
 * com.sun.identity.sm.ldap.* settings. The data store of an entry's uid is not used: entries of every data
 * store are kept in the one directory it is set to.
 */
public class SMSLdapObject implements SMSObject {

    /**
     * Message key given to nearly every SMSException raised here.
     */
    private static final String LDAP_ERROR = "sms-UNEXPECTED_LDAP_EXCEPTION";

    private final Logger logger = LoggerFactory.getLogger(SMSLdapObject.class);
    private final LDAPConnectionPool pool;
    /**
     * volatile, so a listener set or cleared on one thread is seen by threads doing writes;
     * notifyListener reads it once.
     */
    private volatile SMSObjectListener listener;

    /**
     * Connects to the directory servers of the settings.
     *
     * @throws SMSException when no server is set or none can be reached
     */
    public SMSLdapObject() throws SMSException {
        ConnectionConfig config = new SmsLdapConnectionConfig();
        Set<LDAPURL> urls = config.getLDAPURLs();
        // Fails before any pool or connection exists.
        if (urls.isEmpty()) {
            throw new SMSException("No directory server is set in com.sun.identity.sm.ldap.urls", LDAP_ERROR);
        }
        // With no bind DN the pool's connections are not bound.
        BindRequest bind = config.getBindDN() == null
                ? null : new SimpleBindRequest(config.getBindDN(), new String(config.getBindPassword()));
        try {
            // Opening the pool makes its minimum number of connections at once. A server that
            // cannot be reached and a TLS setup failure both come out as SMSException.
            pool = new LDAPConnectionPool(serverSet(urls, config.isAffinityEnabled()), bind,
                    config.getMinConnections(), config.getMaxConnections());
        } catch (LDAPException | GeneralSecurityException e) {
            throw new SMSException(e, LDAP_ERROR);
        }
        // the heartbeat reads the root DSE on each idle connection
        pool.setHealthCheck(new GetEntryLDAPConnectionPoolHealthCheck(null, 0L,
                false, false, false, false, true, false));
        // The heartbeat setting is in seconds: 10 gives a health check every 10000 ms.
        pool.setHealthCheckIntervalMillis(config.getLdapHeartbeat() * 1000L);
        logger.info("SMS LDAP store connected to {}", urls);
    }

    /**
     * With affinity every connection goes to the first server that answers, the others standing by; without,
     * connections go to the servers in turn. One socket factory serves them all: TLS when the first URL is ldaps.
     */
    private static ServerSet serverSet(Set<LDAPURL> urls, boolean affinity) throws GeneralSecurityException {
        // Both arrays follow the set's iteration order, so index i in each describes the same URL.
        String[] hosts = urls.stream().map(LDAPURL::host).toArray(String[]::new);
        int[] ports = urls.stream().mapToInt(LDAPURL::port).toArray();
        SocketFactory sockets = urls.iterator().next().ssl()
                ? new SSLUtil().createSSLSocketFactory() : SocketFactory.getDefault();
        return affinity
                ? new FailoverServerSet(hosts, ports, sockets) : new RoundRobinServerSet(hosts, ports, sockets);
    }

    @Override
    public Map<String, Set<String>> read(SSOToken token, SmsEntryUid uid) throws SMSException {
        try {
            // Reads all user attributes. A missing entry gives null, which callers such as
            // ServiceConfig treat as not yet stored.
            Entry entry = pool.getEntry(uid.getUid());
            return entry == null ? null : attributes(entry);
        } catch (LDAPException e) {
            throw new SMSException(e, LDAP_ERROR);
        }
    }

    /**
     * Adds the entry, and before it the missing entries between the root suffix and it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void create(SSOToken token, SmsEntryUid uid, Map attributes) throws SMSException {
        logger.debug("create dn '{}'", uid.getUid());
        // The raw map is cast unchecked, so every value must be a set of strings.
        List<Attribute> entryAttributes = new ArrayList<>();
        // the directory takes no attribute without a value
        ((Map<String, Set<String>>) attributes).entrySet().stream()
                .filter(attribute -> !attribute.getValue().isEmpty())
                .forEach(attribute -> entryAttributes.add(new Attribute(attribute.getKey(), attribute.getValue())));
        try {
            DN dn = new DN(uid.getUid());
            // Parents go first because the directory refuses an entry whose parent is missing.
            createMissingParents(dn, new DN(getRootSuffix()));
            pool.add(new Entry(dn, entryAttributes));
        } catch (LDAPException e) {
            throw new SMSException(e, LDAP_ERROR);
        }
        // Reached only when the add succeeded; a failed add throws before the listener hears of
        // it.
        notifyListener(uid, 0);
    }

    /**
     * Walks up from the parent and stops at the first existing entry, at the root suffix or at the
     * top. Each missing DN is pushed, so the deque yields them top-down. Example: adding
     * ou=a,ou=b,ou=services,R with only R present creates ou=services,R, then ou=b,ou=services,R.
     */
    private void createMissingParents(DN dn, DN rootSuffix) throws LDAPException {
        Deque<DN> missing = new ArrayDeque<>();
        for (DN parent = dn.getParent(); parent != null && parent.isDescendantOf(rootSuffix, false)
                && !exists(parent.toString()); parent = parent.getParent()) {
            missing.push(parent);
        }
        for (DN parent : missing) {
            // The object class follows the RDN: an o RDN makes an organization, anything else an
            // organizationalunit. Each parent gets only objectclass values.
            String objectClass = parent.getRDN().hasAttribute("o") ? "organization" : "organizationalunit";
            pool.add(new Entry(parent, new Attribute("objectclass", "top", objectClass)));
        }
    }

    @Override
    public void modify(SSOToken token, SmsEntryUid uid, ModificationItem[] mods) throws SMSException {
        logger.debug("modify dn '{}'", uid.getUid());
        List<Modification> modifications = new ArrayList<>();
        try {
            for (ModificationItem mod : mods) {
                // JNDI operation codes map to LDAP ones; REMOVE_ATTRIBUTE and any other code
                // become DELETE.
                ModificationType type = switch (mod.getModificationOp()) {
                    case DirContext.ADD_ATTRIBUTE -> ModificationType.ADD;
                    case DirContext.REPLACE_ATTRIBUTE -> ModificationType.REPLACE;
                    default -> ModificationType.DELETE;
                };
                List<String> values = new ArrayList<>();
                // Each value is turned to text with String.valueOf. An attribute with no values
                // gives an empty array, which under LDAP rules removes the whole attribute for
                // REPLACE or DELETE.
                for (NamingEnumeration<?> all = mod.getAttribute().getAll(); all.hasMore(); ) {
                    values.add(String.valueOf(all.next()));
                }
                modifications.add(new Modification(type, mod.getAttribute().getID(), values.toArray(String[]::new)));
            }
            // All modifications go in one request, which the server applies as a whole.
            pool.modify(uid.getUid(), modifications);
        } catch (NamingException | LDAPException e) {
            throw new SMSException(e, LDAP_ERROR);
        }
        notifyListener(uid, 3);
    }

    /**
     * Deletes the entry and every entry below it.
     */
    @Override
    public void delete(SSOToken token, SmsEntryUid uid) throws SMSException {
        logger.debug("delete dn '{}'", uid.getUid());
        try {
            // The entry and everything below it are removed. Partial failures come back in the
            // result rather than as an exception, hence the check. The listener is told only of
            // the top DN.
            SubtreeDeleterResult result = new SubtreeDeleter().delete(pool, uid.getUid());
            if (!result.completelySuccessful()) {
                throw new SMSException("Failed to delete " + uid.getUid() + ": " + result, LDAP_ERROR);
            }
        } catch (LDAPException e) {
            throw new SMSException(e, LDAP_ERROR);
        }
        notifyListener(uid, 1);
    }

    @Override
    public Set<String> searchSubOrgNames(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            boolean sortResults, boolean ascendingOrder, boolean recursive) throws SMSException {
        // "*" matches any realm, anything else an exact o value. SUBORDINATE_SUBTREE leaves out
        // the base itself. Results are full DNs, not RDN values.
        Filter realms = "*".equals(filter)
                ? Filter.createPresenceFilter("o") : Filter.createEqualityFilter("o", filter);
        return names(search(uid.getUid(), recursive ? SearchScope.SUBORDINATE_SUBTREE : SearchScope.ONE, realms,
                numOfEntries, 0, SearchRequest.NO_ATTRIBUTES).stream().map(Entry::getDN), sortResults, ascendingOrder);
    }

    @Override
    public Set<String> searchOrganizationNames(SSOToken token, SmsEntryUid uid, int numOfEntries,
            boolean sortResults, boolean ascendingOrder, String serviceName, String attrName, Set values)
            throws SMSException {
        // Realm presence is ANDed with the filter SMSLdapUtils builds. The search always covers
        // the whole subtree below the base, and results are full DNs.
        Filter realms = Filter.createANDFilter(Filter.createPresenceFilter("o"),
                parse(SMSLdapUtils.getOrganisationAttributeFilter(serviceName, attrName, values)));
        return names(search(uid.getUid(), SearchScope.SUBORDINATE_SUBTREE, realms, numOfEntries, 0,
                SearchRequest.NO_ATTRIBUTES).stream().map(Entry::getDN), sortResults, ascendingOrder);
    }

    /**
     * The names of the ou entries directly below; realms (o entries) are not sub entries.
     */
    @Override
    public Set<String> subEntries(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            boolean sortResults, boolean ascendingOrder) throws SMSException {
        // A null filter is treated like "*". ONE level covers direct children only, never the
        // base.
        Filter names = filter == null || "*".equals(filter)
                ? Filter.createPresenceFilter("ou") : Filter.createEqualityFilter("ou", filter);
        return rdnValues(search(uid.getUid(), SearchScope.ONE, names, numOfEntries, 0, SearchRequest.NO_ATTRIBUTES),
                sortResults, ascendingOrder);
    }

    @Override
    public Set<String> schemaSubEntries(SSOToken token, SmsEntryUid uid, String filter, String sidFilter,
            int numOfEntries, boolean sortResults, boolean ascendingOrder) throws SMSException {
        // Matches direct children whose sunserviceID equals sidFilter exactly and returns their
        // first RDN values.
        return rdnValues(search(uid.getUid(), SearchScope.ONE, Filter.createEqualityFilter("sunserviceID", sidFilter),
                numOfEntries, 0, SearchRequest.NO_ATTRIBUTES), sortResults, ascendingOrder);
    }

    @Override
    public Set<String> search(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries, int timeLimit,
            boolean sortResults, boolean ascendingOrder) throws SMSException {
        // Covers the base and its whole subtree. Only first RDN values are kept, so entries at
        // different depths sharing an RDN value count once.
        return rdnValues(search(uid.getUid(), SearchScope.SUB, parse(filter), numOfEntries, timeLimit,
                SearchRequest.NO_ATTRIBUTES), sortResults, ascendingOrder);
    }

    @Override
    public CloseableIterator<SMSDataEntry> search(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            int timeLimit, boolean sortResults, boolean ascendingOrder, Set<String> excludes) throws SMSException {
        // Every found entry is read and converted before wrapping, so iterating needs no open
        // connection.
        return CloseableIterators.wrap(search(uid.getUid(), SearchScope.SUB, parse(filter), numOfEntries, timeLimit)
                .stream()
                .map(entry -> new SMSDataEntry(entry.getDN(), attributes(entry)))
                .iterator());
    }

    /**
     * The entries found; none when the base is missing, those found before it when a limit is reached.
     */
    private List<SearchResultEntry> search(String base, SearchScope scope, Filter filter, int sizeLimit,
            int timeLimit, String... attributes) throws SMSException {
        try {
            // Aliases are never dereferenced. A size or time limit of 0 asks for no limit from the
            // client side.
            return pool.search(new SearchRequest(base, scope, DereferencePolicy.NEVER, sizeLimit, timeLimit, false,
                    filter, attributes)).getSearchEntries();
        } catch (LDAPSearchException e) {
            if (e.getResultCode() == ResultCode.NO_SUCH_OBJECT) {
                return List.of();
            }
            // Partial results are returned as a success, so callers cannot tell them from a
            // complete answer.
            if (e.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED
                    || e.getResultCode() == ResultCode.TIME_LIMIT_EXCEEDED) {
                return e.getSearchEntries();
            }
            throw new SMSException(e, LDAP_ERROR);
        }
    }

    private static Filter parse(String filter) throws SMSException {
        try {
            return Filter.create(filter);
        } catch (LDAPException e) {
            throw new SMSException(e, LDAP_ERROR);
        }
    }

    private static Set<String> rdnValues(List<SearchResultEntry> entries, boolean sortResults, boolean ascendingOrder)
            throws SMSException {
        List<String> values = new ArrayList<>();
        try {
            for (SearchResultEntry entry : entries) {
                // Only the first value of each RDN is kept: "ou=1.0,ou=Foo,R" gives "1.0".
                values.add(entry.getParsedDN().getRDN().getAttributeValues()[0]);
            }
        } catch (LDAPException e) {
            throw new SMSException(e, LDAP_ERROR);
        }
        return names(values.stream(), sortResults, ascendingOrder);
    }

    private static Set<String> names(Stream<String> names, boolean sortResults, boolean ascendingOrder) {
        if (sortResults) {
            // The comparison ignores case, but the set does not, so "Foo" and "foo" both stay. The
            // descending order is the exact reverse of the ascending one.
            names = names.sorted(ascendingOrder
                    ? String.CASE_INSENSITIVE_ORDER : String.CASE_INSENSITIVE_ORDER.reversed());
        }
        // LinkedHashSet keeps the sorted or server order and drops exact duplicates.
        return names.collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static Map<String, Set<String>> attributes(Entry entry) {
        Map<String, Set<String>> attributes = new LinkedHashMap<>();
        for (Attribute attribute : entry.getAttributes()) {
            // Attribute names keep the case the server returned. Values keep their returned order
            // in a changeable set.
            attributes.put(attribute.getName(), new LinkedHashSet<>(Arrays.asList(attribute.getValues())));
        }
        return attributes;
    }

    @Override
    public boolean entryExists(SSOToken token, SmsEntryUid uid) {
        try {
            return exists(uid.getUid());
        } catch (LDAPException e) {
            logger.warn("Could not look up {}", uid.getUid(), e);
            // A lookup error is logged and reported as absent, so callers such as registerServices
            // then act as if the entry were missing.
            return false;
        }
    }

    private boolean exists(String dn) throws LDAPException {
        // Asks for no attributes, only whether the entry is there.
        return pool.getEntry(dn, SearchRequest.NO_ATTRIBUTES) != null;
    }

    /**
     * Sets the listener told of this store's own writes (0 added, 3 changed, 1 removed).
     */
    @Override
    public void registerCallbackHandler(SMSObjectListener changeListener) {
        // One listener at a time; registering replaces the previous one.
        listener = changeListener;
    }

    @Override
    public void deregisterCallbackHandler() {
        listener = null;
    }

    private void notifyListener(SmsEntryUid uid, int type) {
        // Copied to a local so a deregistration between the null check and the call cannot end in
        // a NullPointerException.
        SMSObjectListener changeListener = listener;
        if (changeListener != null) {
            changeListener.objectChanged(uid, type);
        }
    }

    @Override
    public String getRootSuffix() throws SMSException {
        try {
            // Looked up on every call rather than kept by this store.
            return RootSuffixProvider.getLdapRootSuffix();
        } catch (LDAPServiceException e) {
            throw new SMSException(e, "sms-UNEXPECTED_LDAP_EXCEPTION");
        }
    }

    /**
     * Closes the connections.
     */
    @Override
    public void shutdown() {
        // After closing, the pool lends no connections, so this store cannot serve further calls.
        pool.close();
    }
}
