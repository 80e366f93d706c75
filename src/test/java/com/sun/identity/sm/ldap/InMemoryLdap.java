package com.sun.identity.sm.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.Map;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * A JUnit 5 extension giving each test a fresh in-memory directory on 127.0.0.1 and a free port, holding the
 * root entry {@link #ROOT}, with the root suffix and com.sun.identity.sm.ldap.* settings pointing at it (cleared
 * after the test). Use as {@code @RegisterExtension InMemoryLdap ldap = new InMemoryLdap();}.
 */
public class InMemoryLdap implements BeforeEachCallback, AfterEachCallback {

    public static final String ROOT = "dc=example,dc=com";
    private InMemoryDirectoryServer server;
    private Map<String, String> settings;

    @Override
    public void beforeEach(ExtensionContext context) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ROOT);
        config.setSchema(null);
        config.setGenerateOperationalAttributes(false);
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.startListening();
        server.add("dn: " + ROOT, "objectclass: top", "objectclass: domain", "dc: example");
        settings = Map.of("com.sun.identity.sm.root_suffix", ROOT,
                "com.sun.identity.sm.ldap.urls", "ldap://127.0.0.1:" + server.getListenPort(),
                "com.sun.identity.sm.ldap.bind_dn", "cn=Directory Manager",
                "com.sun.identity.sm.ldap.bind_password", "secret");
        settings.forEach(System::setProperty);
    }

    @Override
    public void afterEach(ExtensionContext context) {
        settings.keySet().forEach(System::clearProperty);
        server.shutDown(true);
    }

    /**
     * The running directory, to add or read entries around the code under test.
     */
    public InMemoryDirectoryServer server() {
        return server;
    }
}
