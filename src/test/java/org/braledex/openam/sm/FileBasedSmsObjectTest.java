/*
 * Tests FileBasedSmsObject, which stores configuration entries as JSON files under a folder, one
 * file per DN, and reads them back as attribute maps. Each test gets a new temporary folder and a
 * new object rooted at ROOT, with property substitution bound to that folder. The tests cover
 * typed writing from a schema, modification batches, root and realm entries, and schemas kept only
 * in memory. They also cover listing and filtering children, realm searches, LDAP filter searches,
 * and callbacks from a file-system watcher.
 */
package org.braledex.openam.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.sm.CloseableIterator;
import com.sun.identity.sm.LdapSmsEntryUid;
import com.sun.identity.sm.SMSDataEntry;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SmsEntryUid;
import com.sun.identity.sm.SmsWrapperObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.braledex.openam.sm.file.PropertySubstitutionFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileBasedSmsObjectTest {

    static final String ROOT = "dc=example,dc=com";
    static final String SERVICES = "ou=services," + ROOT;
    static final PropertySubstitutionFactory SUBSTITUTION = new SmsWrapperObject.FbcPropertySubstitutionFactory();
    /**
     * The default global configuration entry of version 1.0 of fruitService.
     */
    static final String GLOBAL = "ou=default,ou=GlobalConfig,ou=1.0,ou=fruitService," + SERVICES;

    @TempDir
    Path folder;
    SSOToken token = new SSOTokenManager().getAdminToken();
    FileBasedSmsObject files;

    @BeforeEach
    void setUp() throws Exception {
        // A new object is made for each test over that test's own temporary folder, so no entries
        // carry over.
        files = new FileBasedSmsObject(ROOT, folder, true, SUBSTITUTION.forBasePath(folder));
    }

    static SmsEntryUid uid(String dn) {
        return LdapSmsEntryUid.of(dn);
    }

    /**
     * Every entry gets the same object classes and the service ID "fruit". With no key values,
     * sunKeyValue is an empty set.
     */
    void create(String dn, String... keyValues) throws Exception {
        files.create(token, uid(dn), Map.of("objectclass", Set.of("top", "sunServiceComponent"),
                "sunserviceID", Set.of("fruit"), "sunKeyValue", Set.of(keyValues)));
    }

    @Test
    void createdEntryIsReadBackFromItsTypedFile() throws Exception {
        // The schema declares size as a number and ripe as a boolean, so the file holds 5 and true
        // as JSON values. Undeclared colour stays a list of strings.
        SchemaMemory.putServiceSchema("fruitService", "<ServicesConfiguration><Service name=\"fruitService\">"
                + "<Schema><Global><AttributeSchema name=\"size\" syntax=\"number\"/>"
                + "<AttributeSchema name=\"ripe\" syntax=\"boolean\"/></Global></Schema></Service>"
                + "</ServicesConfiguration>");
        create(GLOBAL, "colour=red", "colour=green", "size=5", "ripe=true");
        Map<String, Set<String>> read = files.read(token, uid(GLOBAL));
        assertEquals(Set.of("colour=red", "colour=green", "size=5", "ripe=true"), read.get("sunKeyValue"));
        assertEquals(Set.of("fruit"), read.get("sunserviceID"));
        assertEquals(Set.of("top", "sunServiceComponent"), read.get("objectclass"));
        // The path lists the RDNs below the root from the top down, lower-cased, with the last RDN
        // as the file name. So ou=fruitService becomes ou=fruitservice and the path ends in
        // ou=default.json, while the stored uid keeps the DN as given.
        String json = Files.readString(
                folder.resolve("ou=services/ou=fruitservice/ou=1.0/ou=globalconfig/ou=default.json"));
        assertTrue(json.contains("\"uid\" : \"" + GLOBAL + "\""));
        assertTrue(json.contains("\"size\" : 5") && json.contains("\"ripe\" : true"), json);
        assertTrue(json.contains("\"colour\" : [ \""), json);
        assertTrue(files.entryExists(token, uid(GLOBAL)));
        // An absent entry gives false and a null read rather than an exception.
        assertFalse(files.entryExists(token, uid("ou=other," + SERVICES)));
        assertNull(files.read(token, uid("ou=other," + SERVICES)));
    }

    @Test
    void modifyAddsReplacesAndRemovesAndRefusesUnknownOperations() throws Exception {
        create(GLOBAL, "colour=red");
        // In this one batch, ADD appends size=5 to sunKeyValue and REPLACE creates sunsmspriority.
        // REMOVE with a value drops just that value, REMOVE without a value drops the whole
        // attribute, and removing an absent attribute is not an error.
        files.modify(token, uid(GLOBAL), new ModificationItem[] {
            new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("sunKeyValue", "size=5")),
            new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("sunsmspriority", "2")),
            new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("objectclass", "top")),
            new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("sunserviceID")),
            new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("description", "absent"))});
        Map<String, Set<String>> read = files.read(token, uid(GLOBAL));
        assertFalse(read.containsKey("sunserviceID") || read.containsKey("description"), read.toString());
        assertEquals(Set.of("colour=red", "size=5"), read.get("sunKeyValue"));
        assertEquals(Set.of("2"), read.get("sunsmspriority"));
        assertEquals(Set.of("sunServiceComponent"), read.get("objectclass"));

        // The batch fails on the unknown operation, and the REPLACE ahead of it is not kept, so
        // the priority stays "2".
        assertThrows(SMSException.class, () -> files.modify(token, uid(GLOBAL), new ModificationItem[] {
            new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("sunsmspriority", "3")),
            new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("sunsmspriority", "4")) {
                @Override
                public int getModificationOp() {
                    // 99 is none of the DirContext operations, which are 1, 2 and 3.
                    return 99;
                }
            }}));
        assertEquals(Set.of("2"), files.read(token, uid(GLOBAL)).get("sunsmspriority"));
    }

    @Test
    void rootEntriesAreWrittenOnceAndRealmsAreDeletedWithBothFiles() throws Exception {
        // The root entry exists without any create, so the constructor writes it.
        assertTrue(files.entryExists(token, uid(ROOT)));
        files.modify(token, uid(SERVICES), new ModificationItem[] {
            new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("description", "kept"))});
        // A second object over the same folder leaves the existing root entries alone, so the
        // added description survives.
        new FileBasedSmsObject(ROOT, folder, true, SUBSTITUTION.forBasePath(folder));
        assertEquals(Set.of("kept"), files.read(token, uid(SERVICES)).get("description"));

        String realm = "o=shop," + SERVICES;
        // Realm entries go under a separate realms folder, here realms/ou=services/o=shop.json,
        // and deleting the realm removes that file.
        files.create(token, uid(realm), Map.of("objectclass", Set.of("sunRealmService")));
        assertTrue(Files.exists(folder.resolve("realms/ou=services/o=shop.json")));
        files.delete(token, uid(realm));
        assertFalse(files.entryExists(token, uid(realm)));
        assertFalse(Files.exists(folder.resolve("realms/ou=services/o=shop.json")));
    }

    @Test
    void schemasAreKeptInMemoryOnly() throws Exception {
        String schemaDn = "ou=1.0,ou=fruitService," + SERVICES;
        // Both schema attributes read back from memory. No file is written for the service schema
        // entry, and the plugin entry's file, written for its object class, leaves the plugin
        // schema out.
        files.create(token, uid(schemaDn), Map.of("sunServiceSchema", Set.of("<ServicesConfiguration/>")));
        String pluginDn = "ou=apple,ou=Grower,ou=PluginConfig," + schemaDn;
        files.create(token, uid(pluginDn), Map.of("sunPluginSchema", Set.of("<PluginSchema/>"),
                "objectclass", Set.of("top")));
        assertEquals(Set.of("<ServicesConfiguration/>"), files.read(token, uid(schemaDn)).get("sunServiceSchema"));
        assertEquals(Set.of("<PluginSchema/>"), files.read(token, uid(pluginDn)).get("sunPluginSchema"));
        assertFalse(Files.exists(folder.resolve("ou=services/ou=fruitservice/ou=1.0.json")));
        assertFalse(Files.readString(folder.resolve("ou=services/ou=fruitservice/ou=1.0/ou=pluginconfig/ou=grower/"
                + "ou=apple.json")).contains("PluginSchema"));
    }

    @Test
    void subEntriesListServicesAndDirectChildren() throws Exception {
        create("ou=fruitService," + SERVICES);
        create("ou=AppleService," + SERVICES);
        create(GLOBAL);
        // A child may be created before its parent.
        create("ou=pear,ou=b," + GLOBAL);
        create("ou=b," + GLOBAL);
        create("ou=A," + GLOBAL);
        // Under the services entry, "*" lists the service names with their case kept.
        assertEquals(Set.of("fruitService", "AppleService"),
                files.subEntries(token, uid(SERVICES), "*", 0, false, false));
        // With both flags set, the result is ordered, A then b. pear is not listed because it sits
        // two levels down.
        assertEquals(List.of("A", "b"),
                new ArrayList<>(files.subEntries(token, uid(GLOBAL), "*", 0, true, true)));
        // The name filter "B" matches child b, so matching ignores case.
        assertEquals(Set.of("b"), files.subEntries(token, uid(GLOBAL), "B", 0, false, false));
        // Only children whose service ID is "fruit" are listed, which is all of them, so "veg"
        // gives none.
        assertEquals(Set.of("A", "b"), files.schemaSubEntries(token, uid(GLOBAL), "*", "fruit", 0, false, false));
        assertEquals(Set.of(), files.schemaSubEntries(token, uid(GLOBAL), "*", "veg", 0, false, false));
    }

    @Test
    void realmsAreFoundByNameAndByServiceAttribute() throws Exception {
        files.create(token, uid("o=shop," + SERVICES), Map.of("sunKeyValue", Set.of("alias=shop.example.com")));
        files.create(token, uid("o=farm," + SERVICES), Map.of("sunKeyValue", Set.of("alias=farm.example.com")));
        files.create(token, uid("o=barn,o=farm," + SERVICES), Map.of("objectclass", Set.of("sunRealmService")));
        // Realm search returns full DNs and includes the nested o=barn. Searching from o=farm
        // includes o=farm itself.
        assertEquals(Set.of("o=shop," + SERVICES, "o=farm," + SERVICES, "o=barn,o=farm," + SERVICES),
                files.searchSubOrgNames(token, uid(SERVICES), "*", 0, false, false, true));
        assertEquals(Set.of("o=farm," + SERVICES, "o=barn,o=farm," + SERVICES),
                files.searchSubOrgNames(token, uid("o=farm," + SERVICES), "*", 0, false, false, true));
        // The name pattern selects only o=shop.
        assertEquals(Set.of("o=shop," + SERVICES),
                files.searchSubOrgNames(token, uid(SERVICES), "shop", 0, false, false, true));
        // Matches realms whose alias is any of the given values. "none" matches nothing, so only
        // o=farm is returned.
        assertEquals(Set.of("o=farm," + SERVICES), files.searchOrganizationNames(token, uid(SERVICES), 0, false,
                false, "idRepoService", "alias", Set.of("farm.example.com", "none")));
    }

    @Test
    void searchMatchesLdapFilters() throws Exception {
        create(GLOBAL, "colour=red");
        create("ou=pear," + GLOBAL, "colour=green");
        // This form returns the matching entry's RDN value, "default", not its DN. pear's colour
        // is green, so it does not match.
        assertEquals(Set.of("default"), files.search(token, uid(SERVICES), "(sunKeyValue=colour=red)", 0, 0,
                false, false));
        // This form returns full entries in order, parent before child, and the iterator is closed
        // by try-with-resources.
        try (CloseableIterator<SMSDataEntry> found = files.search(token, uid(GLOBAL), "(sunserviceID=fruit)", 0, 0,
                false, false, Set.of())) {
            List<String> dns = new ArrayList<>();
            found.forEachRemaining(entry -> dns.add(entry.getDN()));
            assertEquals(List.of(GLOBAL, "ou=pear," + GLOBAL), dns);
        }
    }

    @Test
    void watchedFilesReachTheListener() throws Exception {
        // The watcher setting is set before the object is made and cleared in finally, so other
        // tests are unaffected.
        System.setProperty("com.sun.identity.sm.sms_object_filesystem_watcher_enabled", "true");
        Path before = folder.resolve("ou=before.json");
        String beforeDn = "ou=before," + SERVICES;
        // Written before the object exists, to check that files already present are watched too.
        Files.writeString(before, "{\"metadata\":{\"uid\":\"" + beforeDn + "\"},\"data\":{}}");
        try {
            FileBasedSmsObject watched = new FileBasedSmsObject(ROOT, folder, false, SUBSTITUTION.forBasePath(folder));
            BlockingQueue<String> changes = new LinkedBlockingQueue<>();
            // Each callback is recorded as the change type number followed by the entry's uid.
            watched.registerCallbackHandler((uid, type) -> changes.add(type + " " + uid.getUid()));
            Path file = folder.resolve("ou=hand.json");
            String dn = "ou=hand," + SERVICES;
            Files.writeString(file, "{\"metadata\":{\"uid\":\"" + dn + "\"},\"data\":{}}");
            // The expected types follow the file operations: 1 after creating a file, 4 after
            // rewriting it, and 2 after deleting it. poll waits up to 10 seconds and gives null if
            // nothing arrives, so the assert fails rather than hangs.
            assertEquals("1 " + dn, changes.poll(10, TimeUnit.SECONDS));
            Files.writeString(file, "{\"metadata\":{\"uid\":\"" + dn + "\"},\"data\":{\"a\":\"b\"}}");
            assertEquals("4 " + dn, changes.poll(10, TimeUnit.SECONDS));
            Files.delete(file);
            assertEquals("2 " + dn, changes.poll(10, TimeUnit.SECONDS));
            Files.writeString(before, "{\"metadata\":{\"uid\":\"" + beforeDn + "\"},\"data\":{\"a\":\"b\"}}");
            assertEquals("4 " + beforeDn, changes.poll(10, TimeUnit.SECONDS));
            Files.delete(before);
            assertEquals("2 " + beforeDn, changes.poll(10, TimeUnit.SECONDS));
        } finally {
            System.clearProperty("com.sun.identity.sm.sms_object_filesystem_watcher_enabled");
        }
    }
}
