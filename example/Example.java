/*
 * The directory is started first so that its chosen port can go into the system properties. All of
 * those properties are set before anything is fetched from InjectorHolder. Whether the plugin
 * service is already registered is checked before the definitions are registered, and the answer
 * picks the plugin startup type. Shutdown then runs the shutdown listeners, then the configuration
 * store, and finally the directory.
 */
import com.iplanet.sso.SSOToken;
import com.sun.identity.common.ShutdownManager;
import com.sun.identity.sm.SMSObject;
import com.sun.identity.sm.ServiceManager;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.plugins.AmPlugin;
import org.braledex.openam.plugins.PluginLifecycle;
import org.braledex.openam.plugins.PluginRegistry;
import org.braledex.openam.plugins.StartupType;
import org.braledex.openam.secrets.config.GlobalSecrets;
import org.braledex.openam.sm.AnnotatedServiceRegistry;

/**
 * Starts the components as the server does: an in-memory directory on 127.0.0.1, file-based configuration in
 * the folder named on the command line, the shipped service definitions and the secrets service, then the
 * plugins found on the class path. Prints the installed plugins and the configuration files, and shuts the
 * components down.
 */
public class Example {

    private static final String ROOT = "dc=example,dc=com";

    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ROOT);
        // A null schema turns off schema checking, so the directory accepts entries with any
        // object classes and attributes.
        config.setSchema(null);
        // Port 0 lets the operating system pick a free port; getListenPort reads back the actual
        // one below.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.startListening();
        // The base entry has to exist before anything can be stored beneath the root suffix.
        directory.add("dn: " + ROOT, "objectclass: top", "objectclass: domain", "dc: example");

        // A folder argument is required: with none, args[0] throws ArrayIndexOutOfBoundsException.
        // Making it absolute keeps the printed path and the relativize call consistent with the
        // paths Files.walk returns.
        Path folder = Path.of(args[0]).toAbsolutePath();
        System.setProperty("com.sun.identity.sm.root_suffix", ROOT);
        System.setProperty("com.sun.identity.sm.ldap.urls", "ldap://127.0.0.1:" + directory.getListenPort());
        System.setProperty("com.sun.identity.sm.sms_object_filebased_enabled", "true");
        System.setProperty("com.sun.identity.setup.configuration_directory", folder.toString());

        CoreWrapper core = InjectorHolder.getInstance(CoreWrapper.class);
        SSOToken token = core.getAdminToken();
        ServiceManager serviceManager = core.getServiceManager(token);
        // This check runs before registration, since afterwards the name would always be present.
        // With a new folder it is true, giving FIRST_TIME_INSTALL; on a later run against a folder
        // where the service is found, it gives NORMAL_STARTUP.
        boolean firstStart = !serviceManager.getServiceNames().contains("amPluginService");
        for (String service : List.of("amPluginService", "iPlanetAMAuthService")) {
            // Each definition stream is closed as soon as its registration returns.
            try (InputStream definition = Example.class.getResourceAsStream("/services/" + service + ".xml")) {
                serviceManager.registerServices(definition);
            }
        }
        InjectorHolder.getInstance(AnnotatedServiceRegistry.class).registerService(GlobalSecrets.class);
        InjectorHolder.getInstance(PluginLifecycle.class)
                .initialise(firstStart ? StartupType.FIRST_TIME_INSTALL : StartupType.NORMAL_STARTUP);

        System.out.println("Installed plugins: " + InjectorHolder.getInstance(PluginRegistry.class)
                .getPluginNameVersions());
        System.out.println("Configuration files in " + folder + ":");
        // The stream from Files.walk holds directory handles, so it is closed here; sorting makes
        // the listing order stable.
        try (Stream<Path> files = Files.walk(folder)) {
            files.filter(Files::isRegularFile).sorted()
                    .forEach(file -> System.out.println("  " + folder.relativize(file)));
        }

        // The shutdown listeners run once and the list is cleared, so the JVM shutdown hook later
        // finds nothing left to run.
        ShutdownManager.getInstance().shutdown();
        InjectorHolder.getInstance(SMSObject.class).shutdown();
        // Passing true also closes any client connections that are still open.
        directory.shutDown(true);
    }

    /**
     * The example's own plugin, found the way the server finds plugins.
     */
    public static class ExamplePlugin implements AmPlugin {

        @Override
        public String getPluginVersion() {
            return "1.0.0";
        }

        @Override
        public void onInstall() {
            System.out.println("ExamplePlugin installed");
        }

        @Override
        public void onStartup(StartupType startupType) {
            System.out.println("ExamplePlugin started: " + startupType);
        }
    }
}
