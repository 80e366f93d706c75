/*
 * Exercises PluginTools against the directory and file-based configuration that
 * PluginLifecycleTest.startServer prepares. Each effect is checked through the service names, the
 * NodeRegistry, SchemaMemory or the secrets configuration. The tests cover registering an
 * authentication module, the full install, start, upgrade, uninstall and register cycle of a node,
 * installing and starting annotated services, adding a secret store type, and resolving
 * installation paths. Where a tool must list something only once, the call is repeated.
 */
package org.braledex.openam.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.sm.ServiceManager;
import com.sun.identity.sm.ServiceSchemaManager;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Set;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Config.Scope;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.authentication.NodeRegistry;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.secrets.SimpleSecretStoreProvider;
import org.braledex.openam.secrets.config.GlobalSecrets;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.sm.SchemaMemory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginToolsImplTest {

    PluginTools tools = InjectorHolder.getInstance(PluginTools.class);
    NodeRegistry nodes = InjectorHolder.getInstance(NodeRegistry.class);
    SSOToken token = InjectorHolder.getInstance(SSOTokenManager.class).getAdminToken();

    @BeforeAll
    static void startServer(@TempDir Path folder) throws Exception {
        PluginLifecycleTest.startServer(folder);
    }

    @AfterAll
    static void stopServer() {
        PluginLifecycleTest.stopServer();
    }

    /**
     * The metadata ties the node to the Colours configuration, and the registry knows the node by
     * its simple name, "TestNode".
     */
    @Node.Metadata(configClass = Colours.class)
    static class TestNode implements Node { }

    /**
     * It has no Node.Metadata, so installAuthNode rejects it, while addAuthModule accepts it.
     */
    static class Unannotated implements Node { }

    @Config(name = "colours", scope = Scope.GLOBAL)
    public interface Colours {
        @Attribute(order = 100)
        default String colour() {
            return "red";
        }
    }

    /**
     * Inherits the colour attribute under a different configuration name.
     */
    @Config(name = "shapes", scope = Scope.GLOBAL)
    public interface Shapes extends Colours { }

    /**
     * It is both a store provider and a Colours configuration. Colours alone is refused by
     * startSecretsStoreType.
     */
    @Config(name = "TestStore", scope = Scope.REALM, collection = true)
    public interface TestStore extends SimpleSecretStoreProvider, Colours { }

    Set<String> services() throws Exception {
        return new ServiceManager(token).getServiceNames();
    }

    @Test
    void anAuthModuleIsListedOnce() throws Exception {
        String xml = "<ServicesConfiguration><Service name='moduleService' version='1.0'/></ServicesConfiguration>";
        // A new stream is built on each pass because the first call consumes it. After two calls,
        // the authenticators attribute must still hold the class name once.
        for (int i = 0; i < 2; i++) {
            tools.addAuthModule(Unannotated.class, new ByteArrayInputStream(xml.getBytes()));
        }
        assertTrue(services().contains("moduleService"));
        assertEquals(Set.of(Unannotated.class.getName()), new ServiceSchemaManager("iPlanetAMAuthService", token)
                .getGlobalSchema().getAttributeDefaults().get("iplanet-am-auth-authenticators"));
    }

    @Test
    void nodesAreInstalledStartedUpgradedAndRemoved() throws Exception {
        tools.installAuthNode(TestNode.class);
        assertEquals(TestNode.class, nodes.getNodeType("TestNode"));
        tools.startAuthNode(TestNode.class);
        assertNotNull(SchemaMemory.getServiceSchema("TestNode"));
        tools.upgradeAuthNode(TestNode.class);
        // Uninstalling removes both the node type and its service, and registerAuthNode restores
        // both in one call.
        tools.uninstallAuthNode(TestNode.class);
        assertNull(nodes.getNodeType("TestNode"));
        assertFalse(services().contains("TestNode"));
        tools.registerAuthNode(TestNode.class);
        assertTrue(services().contains("TestNode") && nodes.getNodeType("TestNode") == TestNode.class);
        // String is not a Node, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> tools.addNodeToRegistry(String.class));
        assertThrows(IllegalArgumentException.class, () -> tools.installAuthNode(Unannotated.class));
    }

    @Test
    void annotatedServicesAreInstalledAndStarted() throws Exception {
        tools.installService(Colours.class);
        assertTrue(services().contains("colours"));
        // Installing creates the service entry; starting is what loads its schema into
        // SchemaMemory.
        tools.startService(Colours.class);
        assertNotNull(SchemaMemory.getServiceSchema("colours"));
        // registerService handles Shapes on its own, without a separate install or start step.
        tools.registerService(Shapes.class);
        assertNotNull(SchemaMemory.getServiceSchema("shapes"));
    }

    @Test
    void aSecretStoreTypeIsListedOnce() throws Exception {
        for (int i = 0; i < 2; i++) {
            tools.installSecretsStoreType(TestStore.class);
        }
        // The store type is listed under its configuration name, TestStore, even after two
        // installs, and Secrets holds the store class once.
        assertEquals(Set.of("TestStore"), InjectorHolder.getInstance(AnnotatedServiceRegistry.class)
                .getGlobalSingleton(GlobalSecrets.class).storeTypes());
        assertEquals(Set.of(TestStore.class), InjectorHolder.getInstance(Secrets.class).getStoreTypes());
        assertThrows(IllegalArgumentException.class, () -> tools.startSecretsStoreType(Colours.class));
    }

    @Test
    void pathsResolveInTheInstallationFolder() {
        // A relative path resolves against the absolute working directory, so "bin" becomes the
        // working directory followed by bin.
        assertEquals(Path.of(".").toAbsolutePath().resolve("bin"), tools.resolveInstallationPath("bin"));
    }
}
