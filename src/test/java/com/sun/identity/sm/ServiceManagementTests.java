/*
 * Exercises service registration, global configuration, sub-configurations and schema defaults
 * through CoreWrapper, with one admin token for all calls. Subclasses choose the store in their
 * own @BeforeAll by calling startStore and setting any further properties. The directory they
 * start is stopped once, after all tests of the class. Each test reaches fresh managers through
 * core, so later assertions read what earlier writes stored, not cached objects.
 */
package com.sun.identity.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.ldap.InMemoryLdap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.core.CoreWrapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The service management API through CoreWrapper from the injector; each subclass runs it over one store, in its
 * own JVM, with one in-memory directory for the class.
 */
abstract class ServiceManagementTests {

    /**
     * Static, so one directory serves every test of the class; its callbacks are invoked by hand
     * rather than through JUnit registration.
     */
    static final InMemoryLdap LDAP = new InMemoryLdap();
    /**
     * Defines fruitService 1.0 with a global single string attribute colour defaulting to red and
     * a global sub-schema tree whose number attribute height defaults to 3.
     */
    static final String DEFINITION = "<!DOCTYPE ServicesConfiguration PUBLIC \"=//iPlanet//Service Management"
            + " Services (SMS) 1.0 DTD//EN\" \"jar://com/sun/identity/sm/sms.dtd\"><ServicesConfiguration>"
            + "<Service name=\"fruitService\" version=\"1.0\"><Schema><Global>"
            + "<AttributeSchema name=\"colour\" type=\"single\" syntax=\"string\"><DefaultValues><Value>red</Value>"
            + "</DefaultValues></AttributeSchema><SubSchema name=\"tree\"><AttributeSchema name=\"height\""
            + " type=\"single\" syntax=\"number\"><DefaultValues><Value>3</Value></DefaultValues></AttributeSchema>"
            + "</SubSchema></Global></Schema></Service></ServicesConfiguration>";

    /**
     * Instance fields, so with JUnit's default per-method lifecycle each test gets its own lookup
     * and admin token.
     */
    final CoreWrapper core = InjectorHolder.getInstance(CoreWrapper.class);
    final SSOToken token = core.getAdminToken();

    /**
     * The ExtensionContext argument is null because InMemoryLdap.beforeEach never reads it; it
     * also sets the root suffix and directory connection properties.
     */
    static void startStore() throws Exception {
        LDAP.beforeEach(null);
    }

    @AfterAll
    static void stopStore() {
        // Clears the connection properties set at start and shuts the directory down.
        LDAP.afterEach(null);
    }

    @Test
    void registeredServiceIsConfiguredThroughItsSchema() throws Exception {
        // The set of names returned lists every service registered from the definition stream.
        Set<String> names = core.getServiceManager(token).registerServices(
                new ByteArrayInputStream(DEFINITION.getBytes(StandardCharsets.UTF_8)));
        assertEquals(Set.of("fruitService"), names);
        assertTrue(core.getServiceManager(token).getServiceNames().contains("fruitService"));

        ServiceConfig global = core.getServiceConfigManager("fruitService", token).getGlobalConfig(null);
        assertEquals(Set.of("red"), global.getAttributes().get("colour"));
        // Attribute values come from the schema default even though no global entry has been
        // stored yet.
        assertFalse(global.exists());
        global.setAttributes(Map.of("colour", Set.of("green")));
        assertEquals(Set.of("green"), core.getServiceConfigManager("fruitService", token).getGlobalConfig(null)
                .getAttributes().get("colour"));

        // Priority 0 for both; apple overrides height while pear stores no attributes.
        global.addSubConfig("apple", "tree", 0, Map.of("height", Set.of("5")));
        global.addSubConfig("pear", "tree", 0, Map.of());
        assertEquals(Set.of("apple", "pear"), global.getSubConfigNames());
        // With nothing stored, pear's height falls back to the tree sub-schema default of 3.
        assertEquals(Set.of("3"), global.getSubConfig("pear").getAttributes().get("height"));
        global.getSubConfig("apple").setAttributes(Map.of("height", Set.of("7")));
        assertEquals(Set.of("7"), global.getSubConfig("apple").getAttributes().get("height"));
        global.removeSubConfig("apple");
        assertEquals(Set.of("pear"), global.getSubConfigNames());

        // Updating the default and then re-reading through a new schema manager checks that the
        // change was persisted, not only held in the object.
        core.getServiceSchemaManager("fruitService", token).getGlobalSchema()
                .setAttributeDefaults("colour", Set.of("yellow"));
        ServiceSchema schema = core.getServiceSchemaManager("fruitService", token).getGlobalSchema();
        assertEquals(Set.of("yellow"), schema.getAttributeDefaults().get("colour"));
        assertEquals(Set.of("3"), schema.getSubSchema("tree").getAttributeDefaults().get("height"));
    }

    @Test
    void unregisteredServiceIsRefused() {
        // Only registered services may get a config manager; vegetableService was never
        // registered.
        assertThrows(SMSException.class, () -> core.getServiceConfigManager("vegetableService", token));
    }
}
