/*
 * Checks that with file-based storage on and the embedded flag left unset, a realm created through
 * SmsWrapperObject stays in files and never reaches the directory. The properties are set inside
 * the test, before the wrapper is built.
 */
package com.sun.identity.sm;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.sm.ldap.InMemoryLdap;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.braledex.guice.core.InjectorHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in its own JVM (Surefire reuseForks=false): the embedded setting is read once, here left unset.
 */
class SmsWrapperObjectWithoutEmbeddedTest {

    @RegisterExtension
    InMemoryLdap ldap = new InMemoryLdap();
    @TempDir
    Path folder;

    @Test
    void realmsAreKeptInFilesOnly() throws Exception {
        System.setProperty("com.sun.identity.sm.sms_object_filebased_enabled", "true");
        System.setProperty("com.sun.identity.setup.configuration_directory", folder.toString());
        String realm = "o=shop,ou=services," + InMemoryLdap.ROOT;
        SmsWrapperObject store = new SmsWrapperObject();
        store.create(InjectorHolder.getInstance(SSOTokenManager.class).getAdminToken(), LdapSmsEntryUid.of(realm),
                Map.of("objectclass", Set.of("top")));
        // Reports true because file-based storage is on and the embedded flag was never set in
        // this JVM.
        assertTrue(SmsWrapperObject.isFbcWithoutEmbeddedEnabled());
        // No directory mirror of the realm exists.
        assertNull(ldap.server().getEntry(realm));
    }
}
