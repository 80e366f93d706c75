/*
 * Runs the shared service management tests against the directory-backed store.
 */
package com.sun.identity.sm;

import org.junit.jupiter.api.BeforeAll;

class LdapServiceManagementTest extends ServiceManagementTests {

    @BeforeAll
    static void ldapStore() throws Exception {
        startStore();
    }
}
