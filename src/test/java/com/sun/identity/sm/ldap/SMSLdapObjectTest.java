/*
 * Drives SMSLdapObject directly against a fresh in-memory directory per test: creates, reads,
 * modifies, deletes and name searches. A new store is built for each test with a callback that
 * appends each change type to changes, so tests can assert the exact sequence of notifications,
 * and it is shut down afterwards. The DN constants build a service svc under ou=services with a
 * global config subtree, plus organization entries for realm searches. Values are checked by
 * reading back through the same store.
 */
package com.sun.identity.sm.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.sm.LdapSmsEntryUid;
import com.sun.identity.sm.SMSDataEntry;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SmsEntryUid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class SMSLdapObjectTest {

    static final String SERVICES = "ou=services," + InMemoryLdap.ROOT;
    /**
     * Parent of GLOBAL; none of its levels exist until a create makes them.
     */
    static final String CONFIG = "ou=GlobalConfig,ou=1.0,ou=svc," + SERVICES;
    static final String GLOBAL = "ou=default," + CONFIG;
    /**
     * Organization entry r1 directly under the services root, used by the realm searches.
     */
    static final String REALM = "o=r1," + SERVICES;

    @RegisterExtension
    InMemoryLdap ldap = new InMemoryLdap();
    /**
     * Built directly rather than through the injector.
     */
    SSOToken token = new SSOTokenManager().getAdminToken();
    List<Integer> changes = new ArrayList<>();
    SMSLdapObject store;

    @BeforeEach
    void setUp() throws Exception {
        store = new SMSLdapObject();
        store.registerCallbackHandler((uid, type) -> changes.add(type));
    }

    @AfterEach
    void tearDown() {
        // Stops the store after each test so it does not outlive the directory it was connected
        // to.
        store.shutdown();
    }

    static SmsEntryUid uid(String dn) {
        return LdapSmsEntryUid.of(dn);
    }

    /**
     * Each entry gets object classes top plus the given class, a sunserviceID and the given
     * sunKeyValue strings.
     */
    void create(String dn, String objectClass, String sid, String... values) throws Exception {
        store.create(token, uid(dn), Map.of("objectclass", Set.of("top", objectClass), "sunserviceID", Set.of(sid),
                "sunKeyValue", Set.of(values)));
    }

    @Test
    void createAddsMissingParentsAndModifyAddsReplacesAndRemoves() throws Exception {
        // GLOBAL's parents do not exist, so the create must add them first.
        create(GLOBAL, "sunServiceComponent", "global", "a=1");
        Map<String, Set<String>> read = store.read(token, uid(GLOBAL));
        // The ou naming attribute is added from the DN even though the create did not pass it.
        assertEquals(Set.of("objectclass", "sunserviceID", "sunKeyValue", "ou"), read.keySet());
        assertEquals(Set.of("a=1"), read.get("sunKeyValue"));
        // A missing parent is created as a plain organizationalunit.
        assertEquals(Set.of("top", "organizationalunit"), store.read(token, uid(CONFIG)).get("objectclass"));
        // An absent entry reads as null, not as an empty map.
        assertNull(store.read(token, uid("ou=other," + SERVICES)));

        // One call adds b=2, removes a=1 and replaces sunserviceID.
        store.modify(token, uid(GLOBAL), new ModificationItem[] {
            new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("sunKeyValue", "b=2")),
            new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("sunKeyValue", "a=1")),
            new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("sunserviceID", "other"))});
        read = store.read(token, uid(GLOBAL));
        assertEquals(Set.of("b=2"), read.get("sunKeyValue"));
        assertEquals(Set.of("other"), read.get("sunserviceID"));
        // A remove with no values drops the whole attribute.
        store.modify(token, uid(GLOBAL), new ModificationItem[] {
            new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("sunKeyValue"))});
        assertFalse(store.read(token, uid(GLOBAL)).containsKey("sunKeyValue"));
        // One create notice (0) for GLOBAL only, not for its made parents, then a modify notice
        // (3) per modify call.
        assertEquals(List.of(0, 3, 3), changes);
    }

    @Test
    void deleteRemovesTheSubtree() throws Exception {
        create(GLOBAL, "sunServiceComponent", "global");
        // Deleting the svc entry removes its whole subtree, but its parent is kept.
        store.delete(token, uid("ou=svc," + SERVICES));
        assertFalse(store.entryExists(token, uid(GLOBAL)));
        assertTrue(store.entryExists(token, uid(SERVICES)));
        // A create notice (0) then a delete notice (1).
        assertEquals(List.of(0, 1), changes);
    }

    @Test
    void namesBelowAnEntry() throws Exception {
        create("ou=B," + CONFIG, "sunServiceComponent", "sub", "x=1");
        create("ou=a," + CONFIG, "sunServiceComponent", "sub");
        create("ou=c," + CONFIG, "sunServiceComponent", "other");
        create(REALM, "organization", "realm", "colour=red");
        create("o=r2," + REALM, "organization", "realm");

        // Names are sorted case-insensitively: a, B, c.
        assertEquals(List.of("a", "B", "c"), List.copyOf(store.subEntries(token, uid(CONFIG), "*", 0, true, true)));
        // The filter b matches B, so name matching ignores case.
        assertEquals(Set.of("B"), store.subEntries(token, uid(CONFIG), "b", 0, false, true));
        // A limit of 1 caps the result size.
        assertEquals(1, store.subEntries(token, uid(CONFIG), "*", 1, false, true).size());
        // A null filter still lists the ou entry svc, but not organization r1.
        assertEquals(Set.of("svc"), store.subEntries(token, uid(SERVICES), null, 0, false, true));
        // Listing below a missing entry gives an empty set rather than an error.
        assertEquals(Set.of(), store.subEntries(token, uid("ou=none," + SERVICES), "*", 0, false, true));
        // Only the children whose sunserviceID is sub are kept, so c drops out.
        assertEquals(Set.of("a", "B"), store.schemaSubEntries(token, uid(CONFIG), "*", "sub", 0, false, true));

        // Returns full DNs; the non-recursive search finds only r1, not r2 below it.
        assertEquals(Set.of(REALM), store.searchSubOrgNames(token, uid(SERVICES), "*", 0, false, true, false));
        // With recursion on, the filter r2 reaches the nested organization.
        assertEquals(Set.of("o=r2," + REALM),
                store.searchSubOrgNames(token, uid(SERVICES), "r2", 0, false, true, true));
        assertEquals(Set.of("o=r2," + REALM), store.searchSubOrgNames(token, uid(REALM), "*", 0, false, true, true));
        // Matches organizations whose svc attribute colour has the value red; only r1 has
        // colour=red.
        assertEquals(Set.of(REALM),
                store.searchOrganizationNames(token, uid(SERVICES), 0, false, true, "svc", "colour", Set.of("red")));

        // This search returns names, with B listed before a.
        assertEquals(List.of("B", "a"),
                List.copyOf(store.search(token, uid(SERVICES), "(sunserviceID=sub)", 0, 0, true, false)));
        // The overload taking a set returns SMSDataEntry objects with the full DN and attributes.
        List<SMSDataEntry> found = ImmutableList.copyOf(
                store.search(token, uid(SERVICES), "(sunKeyValue=x=1)", 0, 0, false, true, Set.of()));
        assertEquals(1, found.size());
        assertEquals("ou=B," + CONFIG, found.get(0).getDN());
        assertEquals(Set.of("x=1"), found.get(0).getAttributes().get("sunKeyValue"));
    }

    @Test
    void rootSuffixUnsetIsRefused() {
        // With the root suffix property cleared, asking for the root suffix fails with
        // sms-UNEXPECTED_LDAP_EXCEPTION.
        System.clearProperty("com.sun.identity.sm.root_suffix");
        SMSException e = assertThrows(SMSException.class, () -> store.getRootSuffix());
        assertEquals("sms-UNEXPECTED_LDAP_EXCEPTION", e.getErrorCode());
    }
}
