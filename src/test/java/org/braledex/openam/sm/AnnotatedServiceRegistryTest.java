/*
 * Tests how AnnotatedServiceRegistry turns @Config interfaces into service schemas and typed views
 * of stored configuration. It runs over an in-memory directory with file-based configuration in a
 * temporary folder. start prepares the directory and properties, takes the CoreWrapper and
 * registry from the injector, and registers Settings once, so every test shares that state. The
 * tests install, upgrade and unregister a service, start a service without installing it, and read
 * and update global singletons. They also drive a Singleton sub-configuration through set, replace
 * and delete, and check a defaults-only instance that refuses all three.
 */
package org.braledex.openam.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.sm.ldap.InMemoryLdap;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Config.Scope;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.secrets.config.GlobalSecrets;
import org.braledex.openam.sm.annotations.AnnotatedService;
import org.braledex.openam.sm.annotations.InstanceBuilder;
import org.braledex.openam.sm.annotations.subconfigs.Singleton;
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

    /**
     * Colours and NewColours share the name "colours" and version 1.0 and differ only in the
     * default, red or blue. An upgrade therefore shows up as a changed default.
     */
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

    /**
     * This service is only ever started, never installed.
     */
    @Config(name = "startedOnly", scope = Scope.GLOBAL)
    public interface StartedOnly {
        @Attribute(order = 100)
        default int size() {
            return 3;
        }
    }

    public enum Shape { ROUND, SQUARE }

    @Config(name = "settings", version = "1.0", scope = Scope.GLOBAL)
    public interface Settings {
        @Attribute(order = 100)
        default String name() {
            return "plain";
        }

        @Attribute(order = 200)
        boolean on();

        @Attribute(order = 300)
        int count();

        @Attribute(order = 400)
        long size();

        @Attribute(order = 500)
        Shape shape();

        @Attribute(order = 600)
        Set<String> tags();

        Singleton<Item> item();
    }

    @Config(name = "item", scope = Scope.GLOBAL)
    public interface Item {
        @Attribute(order = 100)
        default String label() {
            return "none";
        }

        @Attribute(order = 200)
        int weight();

        /**
         * singletonSubConfig expects part() on a stored item to give a Singleton whose defaults
         * report depth 1, not this null.
         */
        default Singleton<Part> part() {
            return null;
        }
    }

    @Config(name = "part", scope = Scope.GLOBAL)
    public interface Part {
        @Attribute(order = 100)
        default int depth() {
            return 1;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The directory starts first, and the properties are set before the injector lookups
        // below.
        LDAP.beforeEach(null);
        System.setProperty("com.sun.identity.sm.sms_object_filebased_enabled", "true");
        System.setProperty("com.sun.identity.setup.configuration_directory", folder.toString());
        core = InjectorHolder.getInstance(CoreWrapper.class);
        registry = InjectorHolder.getInstance(AnnotatedServiceRegistry.class);
        // Registered once here, because the singleton tests read Settings without registering it
        // themselves.
        registry.registerService(Settings.class);
    }

    @AfterAll
    static void stop() {
        LDAP.afterEach(null);
    }

    static Set<String> services() throws Exception {
        return core.getServiceManager(core.getAdminToken()).getServiceNames();
    }

    static Map<String, Set<String>> defaults(String service) throws Exception {
        // Gives each attribute's default values as strings, e.g. "3" for StartedOnly's size.
        return core.getServiceSchemaManager(service, core.getAdminToken()).getGlobalSchema().getAttributeDefaults();
    }

    @Test
    void installUpgradeUnregister() throws Exception {
        registry.installService(Colours.class);
        assertTrue(services().contains("colours"));
        assertEquals(Set.of("red"), defaults("colours").get("colour"));

        // The old Config annotation is passed as the version being replaced, and the default
        // changes from red to blue.
        registry.upgradeService(NewColours.class, Colours.class.getAnnotation(Config.class));
        assertEquals(Set.of("blue"), defaults("colours").get("colour"));

        registry.unregisterService(NewColours.class, NewColours.class.getAnnotation(Config.class));
        assertFalse(services().contains("colours"));
    }

    @Test
    void startMakesTheSchemaKnownWithoutInstalling() throws Exception {
        // The schema defaults become readable, while the service stays absent from the service
        // names.
        registry.startService(StartedOnly.class);
        assertEquals(Set.of("3"), defaults("startedOnly").get("size"));
        assertFalse(services().contains("startedOnly"));
    }

    @Test
    void globalSingletonReadsStoredValuesOverDefaultsAndIsUpdated() throws Exception {
        // The view is taken before the values are written, yet the asserts expect the written
        // values, so the view is not fixed when it is made.
        Settings settings = registry.getGlobalSingleton(Settings.class);
        // Stored strings are converted by return type. "true" becomes a boolean, "5" an int, and
        // "9000000000", beyond the int range, a long. "SQUARE" becomes the enum and both tags
        // become a set. name is not stored, so its default "plain" is used.
        core.getServiceConfigManager("settings", core.getAdminToken()).getGlobalConfig(null).setAttributes(Map.of(
                "on", Set.of("true"), "count", Set.of("5"), "size", Set.of("9000000000"), "shape", Set.of("SQUARE"),
                "tags", Set.of("a", "b")));
        assertEquals("plain", settings.name());
        assertTrue(settings.on());
        assertEquals(5, settings.count());
        assertEquals(9000000000L, settings.size());
        assertEquals(Shape.SQUARE, settings.shape());
        assertEquals(Set.of("a", "b"), settings.tags());

        // Started so its schema is known. Nothing is stored yet, so storeTypes is empty.
        registry.startService(GlobalSecrets.class);
        GlobalSecrets secrets = registry.getGlobalSingleton(GlobalSecrets.class);
        assertEquals(Set.of(), secrets.storeTypes());
        // A lambda can serve as the GlobalSecrets instance because storeTypes is its only abstract
        // method. The view fetched earlier then reports the new set.
        registry.updateGlobalSingleton((GlobalSecrets) () -> Set.of("KeyStore", "Files"));
        assertEquals(Set.of("KeyStore", "Files"), secrets.storeTypes());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void singletonSubConfig() throws Exception {
        Singleton<Item> item = registry.getGlobalSingleton(Settings.class).item();
        assertEquals("none", item.defaults().label());
        // defaults() works before anything is stored, while get() gives null.
        assertNull(item.get());
        // The lambda supplies only weight, and the stored item still reports the default label
        // "none".
        item.set(() -> 2);
        assertEquals(2, item.get().weight());
        assertEquals("none", item.get().label());
        assertEquals(1, item.get().part().defaults().depth());
        item.set(() -> 3);
        assertEquals(3, item.get().weight());
        item.delete();
        assertNull(item.get());
        // The raw cast lets a String through to set, which refuses it.
        assertThrows(IllegalArgumentException.class, () -> ((Singleton) item).set("heavy"));

        // This instance is built from schema defaults only, with both optionals empty, and its
        // item Singleton refuses get, set and delete.
        Settings defaults = (Settings) new InstanceBuilder().buildDefaults(new AnnotatedService<>(Settings.class),
                Optional.empty(), Optional.empty(),
                () -> core.getServiceSchemaManager("settings", core.getAdminToken()).getGlobalSchema());
        assertEquals("plain", defaults.name());
        assertThrows(UnsupportedOperationException.class, () -> defaults.item().get());
        assertThrows(UnsupportedOperationException.class, () -> defaults.item().set(() -> 1));
        assertThrows(UnsupportedOperationException.class, () -> defaults.item().delete());
    }
}
