/*
 * Runs the plugin lifecycle against an in-memory directory whose service configuration is kept as
 * files in a temporary folder. Recording sends every plugin callback through record, which appends
 * an event string to the shared EVENTS list and throws when that string is in FAILING. VERSIONS
 * and DEPENDENCIES decide what each plugin class reports. The first test drives a first-time
 * install, a shutdown and a normal restart, and compares the order of events. The second gives the
 * lifecycle only Orphan and expects initialise to fail. PluginToolsImplTest also calls startServer
 * and stopServer.
 */
package org.braledex.openam.plugins;

import static org.braledex.openam.sm.health.PluginStartupCheck.FailureEvent.ON_PLUGIN_INSTALL;
import static org.braledex.openam.sm.health.PluginStartupCheck.FailureEvent.ON_PLUGIN_START;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.common.ShutdownManager;
import com.sun.identity.sm.ServiceManager;
import com.sun.identity.sm.ldap.InMemoryLdap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.secrets.config.GlobalSecrets;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.sm.SchemaMemory;
import org.braledex.openam.sm.health.PluginStartupCheck;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugins below (all but Orphan) are found through META-INF/services, Second listed before First.
 */
class PluginLifecycleTest {

    static final InMemoryLdap LDAP = new InMemoryLdap();
    /**
     * Each entry is the event followed by the plugin's simple class name, such as "install First".
     * The list is static, so it carries over between tests unless it is cleared.
     */
    static final List<String> EVENTS = new ArrayList<>();
    /**
     * Each name is matched against the full event string, so only Broken's install and Dev's start
     * throw.
     */
    static final Set<String> FAILING = Set.of("install Broken", "start Dev");
    /**
     * The map is a mutable copy because the first test raises First to 1.1.0 part way through.
     * Classes absent from it report 1.0.0.
     */
    static final Map<Class<?>, String> VERSIONS = new HashMap<>(Map.of(Dev.class, "0.0.0"));
    /**
     * Second depends on First, NeedsDev on Dev, and Orphan on First. The first test expects Second
     * to start after First, and NeedsDev to be told of one unsatisfied dependency once Dev's start
     * throws.
     */
    static final Map<Class<?>, Map<Class<? extends AmPlugin>, String>> DEPENDENCIES = Map.of(
            Second.class, Map.of(First.class, "[1.0.0,2.0.0)"), NeedsDev.class, Map.of(Dev.class, "0.0.0"),
            Orphan.class, Map.of(First.class, "(1.0.0,1.0.5]"));

    /** Starts the directory and file-based configuration; sets up the services as the server does. */
    @BeforeAll
    static void startServer(@TempDir Path folder) throws Exception {
        // The directory starts first. The two properties switch configuration to files in the
        // temporary folder, and they are set before the ServiceManager below is created.
        LDAP.beforeEach(null);
        System.setProperty("com.sun.identity.sm.sms_object_filebased_enabled", "true");
        System.setProperty("com.sun.identity.setup.configuration_directory", folder.toString());
        ServiceManager services = new ServiceManager(
                InjectorHolder.getInstance(SSOTokenManager.class).getAdminToken());
        for (String name : List.of("amPluginService", "iPlanetAMAuthService")) {
            // Loads each service definition from the /services/ test resources.
            // PluginToolsImplTest reads the authenticators list from the authentication service
            // loaded here.
            services.registerServices(PluginLifecycleTest.class.getResourceAsStream("/services/" + name + ".xml"));
        }
        // PluginToolsImplTest reads store types from this global singleton, so it has to be
        // installed here.
        InjectorHolder.getInstance(AnnotatedServiceRegistry.class).installService(GlobalSecrets.class);
    }

    @AfterAll
    static void stopServer() {
        // Only the directory is stopped; the system properties stay set.
        LDAP.afterEach(null);
    }

    abstract static class Recording implements AmPlugin {
        void record(String event) {
            String name = event + " " + getClass().getSimpleName();
            EVENTS.add(name);
            // The event is recorded before the throw, so a failing callback still appears in
            // EVENTS, and the IllegalStateException message is that same event string.
            if (FAILING.contains(name)) {
                throw new IllegalStateException(name);
            }
        }

        public String getPluginVersion() {
            return VERSIONS.getOrDefault(getClass(), "1.0.0");
        }

        public Map<Class<? extends AmPlugin>, String> getDependencies() {
            return DEPENDENCIES.getOrDefault(getClass(), Map.of());
        }

        public Map<String, String> getServiceSchemaXML() {
            // Gives one schema per plugin, keyed by its simple name. For example, First gives
            // "First" mapped to "<First/>", which the first test reads back from SchemaMemory.
            return Map.of(getClass().getSimpleName(), "<" + getClass().getSimpleName() + "/>");
        }

        public void onInstall() {
            record("install");
        }

        public void upgrade(String fromVersion) {
            record("upgrade " + fromVersion);
        }

        public void onStartup(StartupType startupType) {
            record("start");
        }

        public void onUnsatisfiedDependency(Set<String> missingDependencies) {
            // Only the number of missing dependencies is recorded, e.g. "unsatisfied 1 NeedsDev".
            record("unsatisfied " + missingDependencies.size());
        }

        public void onShutdown() {
            record("stop");
        }
    }

    public static class First extends Recording { }

    public static class Second extends Recording { }

    public static class Broken extends Recording { }

    public static class Dev extends Recording { }

    public static class NeedsDev extends Recording { }

    public static class Orphan extends Recording { }

    @Test
    void pluginsGoThroughTheirLifecycleInDependencyOrder() throws Exception {
        PluginLifecycle lifecycle = InjectorHolder.getInstance(PluginLifecycle.class);
        lifecycle.initialise(StartupType.FIRST_TIME_INSTALL);
        // Second installs after First despite its order in the service file. Broken gets no start
        // after its install fails. Dev's start fails, so NeedsDev gets an unsatisfied-dependency
        // call instead of a start.
        assertEquals(List.of("install First", "install Broken", "install Dev", "install NeedsDev", "install Second",
                "upgrade 0.0.0 Dev", "start First", "start Dev", "start Second", "unsatisfied 1 NeedsDev"), EVENTS);
        // Failures are keyed by class name, and each maps to the set of phases that threw.
        assertEquals(Map.of(Broken.class.getName(), Set.of(ON_PLUGIN_INSTALL), Dev.class.getName(),
                Set.of(ON_PLUGIN_START)), InjectorHolder.getInstance(PluginStartupCheck.class).getFailures());
        assertEquals("<First/>", SchemaMemory.getServiceSchema("First"));
        EVENTS.clear();
        // Only Second and First are expected to stop, in reverse of their start order. Dev, whose
        // start threw, gets no stop.
        ShutdownManager.getInstance().shutdown();
        assertEquals(List.of("stop Second", "stop First"), EVENTS);

        EVENTS.clear();
        // First now reports a version above the stored 1.0.0, so the normal startup below is
        // expected to call its upgrade with "1.0.0". Only upgrade events are compared because
        // other callbacks are recorded too.
        VERSIONS.put(First.class, "1.1.0");
        lifecycle.initialise(StartupType.NORMAL_STARTUP);
        assertEquals(List.of("upgrade 1.0.0 First", "upgrade 0.0.0 Dev"),
                EVENTS.stream().filter(event -> event.startsWith("upgrade")).toList());
        assertEquals(4, lifecycle.notifyPluginsOfSystemUpgrade("7.0.0", "7.1.0"));
    }

    @Test
    void aPluginWhoseDependencyNeverComesStopsInitialise() {
        // Only Orphan is passed in, so First, the plugin it depends on, is never available.
        PluginLifecycle lifecycle = new PluginLifecycle(Set.of(new Orphan()),
                InjectorHolder.getInstance(PluginRegistry.class),
                InjectorHolder.getInstance(AnnotatedServiceRegistry.class),
                InjectorHolder.getInstance(PluginStartupCheck.class));
        // System.err is swapped for a buffer to capture the log. It is restored in finally so that
        // a failed assertion does not leave later output captured.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertThrows(RuntimeException.class, () -> lifecycle.initialise(StartupType.NORMAL_STARTUP));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains(Orphan.class.getName()), log.toString());
        // EVENTS may still hold the first test's entries, so this only checks that Orphan was
        // never installed.
        assertFalse(EVENTS.contains("install Orphan"));
    }
}
