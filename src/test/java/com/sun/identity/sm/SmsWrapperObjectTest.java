/*
 * Checks how SmsWrapperObject routes entries between the directory and configuration files. Each
 * test gets a fresh directory through the extension and fresh temporary folders, sets JVM-wide
 * properties in setUp and clears the per-test ones afterwards, then builds a new SmsWrapperObject
 * so it reads the current settings. The ldapService list and the embedded flag are set once in the
 * static initializer. Assertions look into the directory directly through ldap.server() and into
 * the folders with Files, so they see where each write actually landed and not what the wrapper
 * reports back.
 */
package com.sun.identity.sm;

import static com.sun.identity.sm.ldap.InMemoryLdap.ROOT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.sm.ldap.InMemoryLdap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.services.datastore.DataStoreId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in its own JVM (Surefire reuseForks=false): the LDAP service list and the embedded setting are read once.
 */
class SmsWrapperObjectTest {

    /**
     * Services root under the directory root suffix; paths in the configuration folder begin with
     * its first component.
     */
    static final String SERVICES = "ou=services," + ROOT;
    /**
     * The global default configuration entry of fruitService version 1.0.
     */
    static final String FRUIT = "ou=default,ou=GlobalConfig,ou=1.0,ou=fruitService," + SERVICES;

    static {
        // Set in the static initializer so the values exist before any SmsWrapperObject is built;
        // ldapService stays in the directory even when file-based storage is enabled.
        System.setProperty("com.sun.identity.sm.filebased_ldap_services", "ldapService");
        System.setProperty("com.sun.identity.sm.filebased_embedded_enabled", "true");
    }

    /**
     * Instance extension: every test starts with an empty directory holding only the root entry.
     */
    @RegisterExtension
    InMemoryLdap ldap = new InMemoryLdap();
    /**
     * Used as the configuration directory where file-based entries are written.
     */
    @TempDir
    Path folder;
    /**
     * Used as the server home; baseline files are looked up beneath it.
     */
    @TempDir
    Path home;
    SSOToken token = InjectorHolder.getInstance(SSOTokenManager.class).getAdminToken();

    @BeforeEach
    void setUp() {
        // File-based storage is the default for these tests; a test that needs the directory alone
        // overrides it.
        System.setProperty("com.sun.identity.sm.sms_object_filebased_enabled", "true");
        System.setProperty("com.sun.identity.setup.configuration_directory", folder.toString());
        System.setProperty("org.braledex.am.home", home.toString());
    }

    @AfterEach
    void clearSettings() {
        // System properties are shared by the whole JVM, so these per-test switches are cleared to
        // keep later tests from inheriting them.
        List.of("com.sun.identity.sm.sms_object_filebased_enabled", "com.sun.identity.sm.sms_object_duplicate_writes",
                "org.braledex.am.sms.fbc_baseline_path", "com.sun.identity.sm.sms_object_filesystem_watcher_enabled")
                .forEach(System::clearProperty);
    }

    static LdapSmsEntryUid uid(String dn) {
        return LdapSmsEntryUid.of(dn);
    }

    /**
     * Builds entry attributes with objectclass top and sunKeyValue holding the given key=value
     * strings, for example entry("colour=red").
     */
    static Map<String, Set<String>> entry(String... keyValues) {
        return Map.of("objectclass", Set.of("top"), "sunKeyValue", Set.of(keyValues));
    }

    /**
     * Reads the directory directly, bypassing the wrapper, to prove where an entry was stored.
     */
    boolean inLdap(String dn) throws Exception {
        return ldap.server().getEntry(dn) != null;
    }

    @Test
    void withoutFileBasedConfigurationEverythingGoesToLdap() throws Exception {
        // With file-based storage off, the create, read and search all go to the directory and no
        // services folder is made.
        System.setProperty("com.sun.identity.sm.sms_object_filebased_enabled", "false");
        SmsWrapperObject store = new SmsWrapperObject();
        store.create(token, uid(FRUIT), entry("colour=red"));
        assertTrue(inLdap(FRUIT));
        assertEquals(Set.of("colour=red"), store.read(token, uid(FRUIT)).get("sunKeyValue"));
        // The search returns the last naming value of the match, default, not its full DN.
        assertEquals(Set.of("default"), store.search(token, uid(SERVICES), "(sunKeyValue=colour=red)", 0, 0,
                false, false));
        assertFalse(Files.exists(folder.resolve("ou=services")));
    }

    @Test
    void fileBasedWritesGoToFilesUnlessLdapServiceOrOtherDataStore() throws Exception {
        SmsWrapperObject store = new SmsWrapperObject();
        store.create(token, uid(FRUIT), entry("colour=red"));
        // In file mode the ordinary service entry lands only in a file.
        assertFalse(inLdap(FRUIT));
        assertEquals(Set.of("colour=red"), store.read(token, uid(FRUIT)).get("sunKeyValue"));
        String ldapService = "ou=ldapService," + SERVICES;
        // ldapService is in the filebased_ldap_services list, so it goes to the directory.
        store.create(token, uid(ldapService), entry());
        String otherStore = "ou=shared," + SERVICES;
        // An entry tagged with data store ds1 is also sent to the directory, and the same DN
        // without the tag is then not found by entryExists.
        store.create(token, LdapSmsEntryUid.of(otherStore, DataStoreId.of("ds1")), entry());
        assertTrue(inLdap(ldapService) && inLdap(otherStore));
        assertFalse(store.entryExists(token, uid(otherStore)));
    }

    @Test
    void embeddedModeMirrorsRealmsAndServicesEntries() throws Exception {
        SmsWrapperObject store = new SmsWrapperObject();
        String realm = "o=shop," + SERVICES;
        // With embedded mode on, the services root and realm entries are written to the directory
        // as well.
        store.create(token, uid(SERVICES), entry());
        store.create(token, uid(realm), entry("alias=shop"));
        assertTrue(inLdap(SERVICES) && inLdap(realm));
        ModificationItem[] describe = {new ModificationItem(DirContext.ADD_ATTRIBUTE,
                new BasicAttribute("description", "changed"))};
        // The same change is applied to both entries, but only the realm's copy in the directory
        // receives it.
        store.modify(token, uid(realm), describe);
        store.modify(token, uid(SERVICES), describe);
        assertTrue(ldap.server().getEntry(realm).hasAttribute("description"));
        assertFalse(ldap.server().getEntry(SERVICES).hasAttribute("description"));
        store.delete(token, uid(realm));
        // Deleting a realm removes it from both the directory and the wrapper's view.
        assertFalse(inLdap(realm) || store.entryExists(token, uid(realm)));
    }

    @Test
    void readsFallBackToTheBaselineAndSearchesMergeAllStores() throws Exception {
        // Baseline files sit under home/baseline/services, one folder level per DN component, as
        // in the configuration folder.
        Path baseline = Files.createDirectories(home.resolve("baseline/services/ou=services"));
        // File names are lower case while the uid inside keeps its mixed case; the uid is what
        // reads are matched on.
        Files.writeString(baseline.resolve("ou=baseservice.json"), "{\"metadata\": {\"uid\": \"ou=baseService,"
                + SERVICES + "\"}, \"data\": {\"shared\": \"yes\"}}");
        Files.writeString(baseline.resolve("ou=fileservice.json"), "{\"metadata\": {\"uid\": \"ou=fileService,"
                + SERVICES + "\"}, \"data\": {}}");
        SmsWrapperObject store = new SmsWrapperObject();
        // Nothing was written for baseService, so the read comes from the baseline and its data
        // map becomes sunKeyValue shared=yes.
        assertEquals(Set.of("shared=yes"), store.read(token, uid("ou=baseService," + SERVICES)).get("sunKeyValue"));
        store.create(token, uid("ou=fileService," + SERVICES), entry());
        // Added straight to the directory so the listing must include an entry the wrapper never
        // wrote.
        ldap.server().add("dn: " + SERVICES, "objectclass: top");
        ldap.server().add("dn: ou=ldapService," + SERVICES, "objectclass: top");
        // The listing merges the baseline, the written file and the directory into one ordered
        // list.
        assertEquals(List.of("baseService", "fileService", "ldapService"),
                new ArrayList<>(store.subEntries(token, uid(SERVICES), "*", 0, true, true)));

        // Creating amDataStoreService config with a ds1 entry must not drop the directory's
        // ldapService from the services listing.
        store.create(token, uid("ou=amDataStoreService," + SERVICES), entry());
        store.create(token, uid("ou=ds1,ou=default,ou=GlobalConfig,ou=1.0,ou=amDataStoreService," + SERVICES),
                entry());
        assertTrue(store.subEntries(token, uid(SERVICES), "*", 0, true, true).contains("ldapService"));

        // The baseline path may be a file URI; here it points at home/baseline.
        System.setProperty("org.braledex.am.sms.fbc_baseline_path", baseline.getParent().toUri().toString());
        assertNotNull(new SmsWrapperObject().read(token, uid("ou=baseService," + SERVICES)));
        // A classpath: prefix makes the baseline load from class path resources.
        System.setProperty("org.braledex.am.sms.fbc_baseline_path", "classpath:baseline");
        assertNotNull(new SmsWrapperObject().read(token, uid("ou=classpathService," + SERVICES)));
        System.setProperty("org.braledex.am.sms.fbc_baseline_path", home.resolve("missing").toString());
        // A baseline path that does not exist yields no fallback, so the read returns null.
        assertNull(new SmsWrapperObject().read(token, uid("ou=baseService," + SERVICES)));
    }

    @Test
    void duplicateWritesWriteBothAndLogDifferences() throws Exception {
        // Duplicate writes send each create to both the file and the directory.
        System.setProperty("com.sun.identity.sm.sms_object_duplicate_writes", "true");
        SmsWrapperObject store = new SmsWrapperObject();
        store.create(token, uid(FRUIT), entry("colour=red"));
        assertTrue(inLdap(FRUIT));
        // Changing the directory copy behind the wrapper makes the two stores disagree.
        ldap.server().modify("dn: " + FRUIT, "changetype: modify", "replace: sunKeyValue", "sunKeyValue: colour=blue");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured to see the logged difference; the finally block puts it back
        // even when the assertion fails.
        System.setErr(new PrintStream(log, true));
        try {
            // The file copy still wins the read with red.
            assertEquals(Set.of("colour=red"), store.read(token, uid(FRUIT)).get("sunKeyValue"));
        } finally {
            System.setErr(err);
        }
        // The log names the directory's differing value, blue.
        assertTrue(log.toString().contains("colour=blue"), log.toString());
    }

    @Test
    void propertiesAreSubstitutedInWhatIsRead() throws Exception {
        // The &{test.fruit} placeholder is filled from this system property when the entry is
        // read.
        System.setProperty("test.fruit", "apple");
        Files.createDirectories(folder.resolve("ou=services"));
        // The file is written by hand; &{am.data.dir} resolves to the configuration folder's
        // absolute path, per the assertion below.
        Files.writeString(folder.resolve("ou=services/ou=subst.json"), "{\"metadata\": {\"uid\": \"ou=subst,"
                + SERVICES + "\"}, \"data\": {\"keys\": \"&{am.data.dir}/keys\", \"fruit\": \"&{test.fruit}\"}}");
        Map<String, Set<String>> read = new SmsWrapperObject().read(token, uid("ou=subst," + SERVICES));
        assertEquals(Set.of("keys=" + folder.toAbsolutePath() + "/keys", "fruit=apple"), read.get("sunKeyValue"));
    }

    @Test
    void callbacksComeFromBothStores() throws Exception {
        // Enables the filesystem watcher so files written outside the wrapper raise callbacks.
        System.setProperty("com.sun.identity.sm.sms_object_filesystem_watcher_enabled", "true");
        SmsWrapperObject store = new SmsWrapperObject();
        BlockingQueue<String> changes = new LinkedBlockingQueue<>();
        // Records each change as its type number then the uid, for example 0
        // ou=ldapService,ou=services,... for the directory create.
        store.registerCallbackHandler((uid, type) -> changes.add(type + " " + uid.getUid()));
        store.create(token, uid("ou=ldapService," + SERVICES), entry());
        // Written by hand rather than through the wrapper, so only the watcher can report it, with
        // type 1.
        Files.writeString(folder.resolve("ou=hand.json"), "{\"metadata\": {\"uid\": \"ou=hand," + SERVICES
                + "\"}, \"data\": {}}");
        Set<String> expected = Set.of("0 ou=ldapService," + SERVICES, "1 ou=hand," + SERVICES);
        Set<String> seen = new HashSet<>();
        // Polls at most 20 times for 500 ms each, about 10 seconds, and stops as soon as both
        // changes are seen, in whatever order they arrive.
        for (int polls = 0; polls < 20 && !seen.containsAll(expected); polls++) {
            Optional.ofNullable(changes.poll(500, TimeUnit.MILLISECONDS)).ifPresent(seen::add);
        }
        assertTrue(seen.containsAll(expected), seen.toString());
    }
}
