package org.braledex.openam.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.sm.ldap.InMemoryLdap;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Config.Scope;
import org.braledex.openam.core.CoreWrapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One directory and one configuration folder for the class, which runs in its own JVM: the injector's store is
 * made once.
 */
class AnnotatedServiceRegistryTest {

    static final InMemoryLdap LDAP = new InMemoryLdap();
    @TempDir
    static Path folder;
    static CoreWrapper core;
    static AnnotatedServiceRegistry registry;

    @Config(name = "colours", version = "1.0", scope = Scope.GLOBAL)
    public interface Colours {
        @Attribute(order = 100)
        default String colour() {
            return "red";
        }
    }

    @Config(name = "colours", version = "1.0", scope = Scope.GLOBAL)
    public interface NewColours {
        @Attribute(order = 100)
        default String colour() {
            return "blue";
        }
    }

    @Config(name = "startedOnly", scope = Scope.GLOBAL)
    public interface StartedOnly {
        @Attribute(order = 100)
        default int size() {
            return 3;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        LDAP.beforeEach(null);
        System.setProperty("com.sun.identity.sm.sms_object_filebased_enabled", "true");
        System.setProperty("com.sun.identity.setup.configuration_directory", folder.toString());
        core = InjectorHolder.getInstance(CoreWrapper.class);
        registry = InjectorHolder.getInstance(AnnotatedServiceRegistry.class);
    }

    @AfterAll
    static void stop() {
        LDAP.afterEach(null);
    }

    static Set<String> services() throws Exception {
        return core.getServiceManager(core.getAdminToken()).getServiceNames();
    }

    static Map<String, Set<String>> defaults(String service) throws Exception {
        return core.getServiceSchemaManager(service, core.getAdminToken()).getGlobalSchema().getAttributeDefaults();
    }

    @Test
    void installUpgradeUnregister() throws Exception {
        registry.installService(Colours.class);
        assertTrue(services().contains("colours"));
        assertEquals(Set.of("red"), defaults("colours").get("colour"));

        registry.upgradeService(NewColours.class, Colours.class.getAnnotation(Config.class));
        assertEquals(Set.of("blue"), defaults("colours").get("colour"));

        registry.unregisterService(NewColours.class, NewColours.class.getAnnotation(Config.class));
        assertFalse(services().contains("colours"));
    }

    @Test
    void startMakesTheSchemaKnownWithoutInstalling() throws Exception {
        registry.startService(StartedOnly.class);
        assertEquals(Set.of("3"), defaults("startedOnly").get("size"));
        assertFalse(services().contains("startedOnly"));
    }
}
