/*
 * Starts the in-memory directory, then switches service management to file-based storage under a
 * fresh temporary configuration directory before the shared tests run.
 */
package com.sun.identity.sm;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;

class FileBasedServiceManagementTest extends ServiceManagementTests {

    @BeforeAll
    static void fileBasedStore() throws Exception {
        startStore();
        System.setProperty("com.sun.identity.sm.sms_object_filebased_enabled", "true");
        System.setProperty("com.sun.identity.setup.configuration_directory",
                Files.createTempDirectory("config").toString());
    }
}
