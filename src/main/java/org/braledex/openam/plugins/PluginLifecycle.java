/*
 * Drives every plugin through install, upgrade, startup and reverse-order shutdown when the server
 * starts, and notifies installed plugins of a system upgrade on request. Each phase uses the same
 * fixed-point loop: plugins whose dependencies are satisfied are processed, the rest are carried
 * into another pass, and the loop ends when a pass leaves the pending set the same size.
 * Dependencies are checked by the static getMissingDependencies, either against the registry's
 * installed name-to-version map or against a map of plugins already handled in the current call.
 * initialise fixes the order: install, start GlobalSecrets, upgrade, set the installed flag, then
 * start.
 */
package org.braledex.openam.plugins;

import com.github.zafarkhaja.semver.Version;
import com.github.zafarkhaja.semver.expr.CompositeExpression;
import com.google.common.annotations.VisibleForTesting;
import com.iplanet.sso.SSOException;
import com.sun.identity.common.ShutdownManager;
import com.sun.identity.shared.datastruct.ValueNotFoundException;
import com.sun.identity.sm.SMSException;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.braledex.openam.secrets.config.GlobalSecrets;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.sm.SchemaMemory;
import org.braledex.openam.sm.health.PluginStartupCheck;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the interaction of plugins with openam's startup process and upgrade process.
 *
 * <p>Handles calling all of the lifecycle methods for all plugins exactly once, and
 * exactly once in a dependency-respecting manner.
 */
public class PluginLifecycle {

    /** Matches version ranges such as {@code [1.0.0,2.0.0)}. */
    private static final Pattern VERSION_RANGE_PATTERN = Pattern.compile("^([\\[(])(.+),(.+)([)\\]])$");
    private static final Logger DEBUG = LoggerFactory.getLogger(PluginLifecycle.class);
    /** The version when running from development environments.
     * Plugins with this version are always upgraded. */
    private static final String DEVELOPMENT_VERSION = "0.0.0";

    /**
     * The full injected plugin set; each phase starts from it and builds its own pending sets
     * rather than modifying it.
     */
    private final Set<AmPlugin> allPlugins;
    /**
     * Source of plugin names, the installed-name set and the name-to-version map; installs and
     * upgrades are recorded here, and later dependency checks read those records.
     */
    private final PluginRegistry pluginRegistry;
    private final AnnotatedServiceRegistry annotatedServiceRegistry;
    /**
     * Receives one failure event per plugin and phase, so a single failing plugin is reported
     * without aborting the phase.
     */
    private final PluginStartupCheck pluginStartupCheck;

    @Inject
    public PluginLifecycle(Set<AmPlugin> allPlugins, PluginRegistry pluginRegistry,
            AnnotatedServiceRegistry annotatedServiceRegistry, PluginStartupCheck pluginStartupCheck) {
        this.allPlugins = allPlugins;
        this.pluginRegistry = pluginRegistry;
        this.annotatedServiceRegistry = annotatedServiceRegistry;
        this.pluginStartupCheck = pluginStartupCheck;
    }

    /**
     * Initialises the plugins when openam starts. Plugins will be installed, upgraded, and have
     * their startup methods called.
     *
     * @throws RuntimeException If we can't safely install the plugins.
     */
    public void initialise(StartupType startupType) {
        // Individual plugin failures are caught inside each phase, so only registry errors and a
        // PluginException for unresolved dependencies reach here, where they become an unchecked
        // exception.
        try {
            installPlugins();
            // GlobalSecrets is started explicitly, before plugins are upgraded
            annotatedServiceRegistry.startService(GlobalSecrets.class);
            upgradePlugins();
            // Set before startup notifications, so it is already true when each plugin's onStartup
            // runs.
            annotatedServiceRegistry.setPluginsAreInstalled(true);
            notifyPluginsOfStartup(startupType);
        } catch (SSOException | SMSException | ValueNotFoundException | PluginException e) {
            DEBUG.error("Could not initialise the plugin framework", e);
            throw new RuntimeException("Could not install new plugins", e);
        }
    }

    /**
     * Iterates through all given plugins. Persists the plugins in the system service config.
     * If the plugin's dependencies are already installed it calls the plugins {@link AmPlugin#onInstall()} method.
     */
    public void installPlugins() throws SSOException, SMSException, ValueNotFoundException, PluginException {
        Set<AmPlugin> plugins = allPlugins;
        Set<AmPlugin> pluginsToTryNextTime;
        // Starting at -1 guarantees a first pass. Example: A depends on B, and iteration reaches A
        // first; B installs, A is pending (size 1); the second pass installs A (size 0); a third
        // pass over the empty set ends the loop.
        int lastPluginCount = -1;
        // Retry plugins with unsatisfied dependencies until no more progress is made
        while (lastPluginCount != plugins.size()) {
            lastPluginCount = plugins.size();
            pluginsToTryNextTime = new HashSet<>();
            for (AmPlugin plugin : plugins) {
                String name = pluginRegistry.getPluginName(plugin);
                String version = plugin.getPluginVersion();
                // Plugins already installed drop out without being carried forward; the installed
                // set is re-read per plugin, so installs made earlier in this pass are visible.
                if (pluginRegistry.getInstalledPluginNames().contains(name)) {
                    continue;
                }
                DEBUG.warn("Checking plugin {} version {}", name, version);
                // Checked against the registry's recorded versions, so a dependency installed
                // earlier in the same pass already counts.
                if (getMissingDependencies(plugin.getDependencies()).isEmpty()) {
                    // A plugin whose install throws is dropped, not retried; plugins depending on
                    // it stay pending and lead to the PluginException below.
                    try {
                        plugin.onInstall();
                        pluginRegistry.addPlugin(plugin);
                        DEBUG.warn("Complete");
                    } catch (Throwable e) {
                        pluginStartupCheck.notifyFailure(name, PluginStartupCheck.FailureEvent.ON_PLUGIN_INSTALL);
                        DEBUG.error("{} plugin not installed", name, e);
                    }
                } else {
                    pluginsToTryNextTime.add(plugin);
                    DEBUG.debug("Dependencies not yet satisfied");
                }
            }
            plugins = pluginsToTryNextTime;
        }

        // Leftovers have dependencies that never became satisfied: absent, wrong version, failed
        // to install, or depending on each other in a cycle.
        if (!plugins.isEmpty()) {
            for (AmPlugin plugin : plugins) {
                DEBUG.error("Plugin {} is missing dependencies:{}", pluginRegistry.getPluginName(plugin),
                        getMissingDependencies(plugin.getDependencies()));
            }
            throw new PluginException("Plugins not installed");
        }
    }

    /**
     * Iterates through all given plugins. Calls lifecycle methods {@link AmPlugin#onAmUpgrade(String, String)}.
     * @param from The old version of AM.
     * @param to The new version of AM.
     * @return The number of plugins notified, including those whose notification failed.
     * @throws SSOException If the admin SSO Token is invalid.
     * @throws SMSException If there is a problem retrieving or writing the service config.
     */
    public int notifyPluginsOfSystemUpgrade(String from, String to) throws SSOException, SMSException {
        // Counted whether or not the plugin's callback throws; if a NoSuchElementException
        // escapes, the count reached so far is returned.
        int notified = 0;
        try {
            // Only installed plugins are listed, each after the plugins it depends on.
            for (AmPlugin amPlugin : getListOfInstalledPluginsInDependencySafeOrder()) {
                String name = pluginRegistry.getPluginName(amPlugin);
                try {
                    amPlugin.onAmUpgrade(from, to);
                    DEBUG.warn("Plugin {} notified of upgrade from {} to {}", name, from, to);
                } catch (Throwable e) {
                    pluginStartupCheck.notifyFailure(name, PluginStartupCheck.FailureEvent.ON_AM_UPGRADE);
                    DEBUG.error("Plugin {} being notified of upgrade from {} to {} failed", name, from, to, e);
                }
                notified++;
            }
        } catch (NoSuchElementException e) {
            DEBUG.warn("Could not notify plugin of upgrade.", e);
        }

        return notified;
    }

    /**
     * Calls upgrade on each installed plugin whose recorded version differs from its current one,
     * or is the development version. Plugins absent from the registry are warned about and
     * dropped. Example: B recorded 1.0.0, now 2.0.0, and A needs B "[2.0.0,3.0.0)"; A waits until
     * B's upgrade records 2.0.0.
     */
    @VisibleForTesting
    void upgradePlugins() throws SMSException, SSOException, ValueNotFoundException, PluginException {
        Set<AmPlugin> plugins = allPlugins;
        Set<AmPlugin> pluginsToTryNextTime;
        int lastPluginCount = -1;
        while (lastPluginCount != plugins.size()) {
            lastPluginCount = plugins.size();
            pluginsToTryNextTime = new HashSet<>();
            for (AmPlugin plugin : plugins) {
                String name = pluginRegistry.getPluginName(plugin);
                String version = plugin.getPluginVersion();
                if (!pluginRegistry.getInstalledPluginNames().contains(name)) {
                    DEBUG.warn("PluginTools#upgradePlugins: Encountered plugin {} not configured in SMS", name);
                } else {
                    String installedVersion = pluginRegistry.getPluginNameVersions().get(name);
                    // A plugin that needs no upgrade is not carried forward, so it never blocks
                    // the loop.
                    if (version.equals(installedVersion) && !version.equals(DEVELOPMENT_VERSION)) {
                        // Don't attempt to upgrade a matching plugin version (except for 0.0.0 which
                        // is used for whilst developing).
                        continue;
                    }
                    if (getMissingDependencies(plugin.getDependencies()).isEmpty()) {
                        try {
                            // The previously recorded version is passed so the plugin can decide
                            // which migrations to run.
                            plugin.upgrade(installedVersion);
                            // The new version is recorded only on success; after a failure the old
                            // version stays, so dependents needing the new one remain pending and
                            // the method throws.
                            pluginRegistry.pluginUpgraded(name, plugin.getPluginVersion());
                        } catch (Throwable e) {
                            pluginStartupCheck.notifyFailure(name, PluginStartupCheck.FailureEvent.ON_PLUGIN_UPGRADE);
                            DEBUG.error("Plugin {} upgrade failed", name, e);
                        }
                    } else {
                        pluginsToTryNextTime.add(plugin);
                    }
                }
            }
            plugins = pluginsToTryNextTime;
        }

        if (!plugins.isEmpty()) {
            for (AmPlugin plugin : plugins) {
                DEBUG.error("Could not upgrade plugin {}",  pluginRegistry.getPluginName(plugin));
            }
            throw new PluginException("Could not upgrade some plugins");
        }
    }

    /**
     * Starts installed plugins in dependency order, checking dependencies against the versions of
     * plugins started successfully in this call rather than the registry. A plugin still
     * unresolved when the loop ends receives onUnsatisfiedDependency instead of an exception, and
     * successful starts are shut down in reverse order at server shutdown.
     */
    @VisibleForTesting
    void notifyPluginsOfStartup(StartupType startupType) throws SMSException, SSOException, PluginException {
        Set<AmPlugin> plugins = allPlugins;
        Set<AmPlugin> pluginsToTryNextTime;
        int lastPluginCount = -1;
        Map<String, String> startedVersions = new HashMap<>();

        // Records successful starts in order; the shutdown listener walks it backwards so
        // dependents stop before their dependencies.
        final Deque<AmPlugin> started = new LinkedList<>();
        while (lastPluginCount != plugins.size()) {
            lastPluginCount = plugins.size();
            pluginsToTryNextTime = new HashSet<>();
            for (AmPlugin plugin : plugins) {
                String name = pluginRegistry.getPluginName(plugin);
                if (!pluginRegistry.getInstalledPluginNames().contains(name)) {
                    // Already reported
                } else {
                    if (getMissingDependencies(plugin.getDependencies(), startedVersions).isEmpty()) {
                        try {
                            plugin.onStartup(startupType);
                            // Runs after onStartup; if schema loading throws, the plugin is
                            // reported as failed and not recorded as started, even though
                            // onStartup already ran.
                            loadSchemasToMemory(plugin.getServiceSchemaXML());
                            started.add(plugin);
                            // Recording the version here is what lets dependents start later in
                            // this pass or the next one.
                            startedVersions.put(pluginRegistry.getPluginName(plugin), plugin.getPluginVersion());
                        } catch (Throwable e) {
                            pluginStartupCheck.notifyFailure(name, PluginStartupCheck.FailureEvent.ON_PLUGIN_START);
                            DEBUG.error("Plugin {} failed on startup", name, e);
                        }
                    } else {
                        pluginsToTryNextTime.add(plugin);
                    }
                }
            }
            plugins = pluginsToTryNextTime;
        }

        // Plugins not installed were dropped during the loop, so only installed plugins with unmet
        // dependencies reach this loop.
        for (AmPlugin plugin : plugins) {
            plugin.onUnsatisfiedDependency(getMissingDependencies(plugin.getDependencies(), startedVersions));
        }

        // Shut plugins down in the reverse order of their startup
        ShutdownManager.getInstance().addShutdownListener(
                () -> started.descendingIterator().forEachRemaining(AmPlugin::onShutdown));
    }

    private void loadSchemasToMemory(Map<String, String> serviceSchemaXML) {

        // A null map means the plugin supplies no schemas; each entry is stored under its service
        // name.
        if (serviceSchemaXML != null) {
            for (String serviceName : serviceSchemaXML.keySet()) {
                String serviceSchema = serviceSchemaXML.get(serviceName);
                SchemaMemory.putServiceSchema(serviceName, serviceSchema);
            }
        }
    }

    /**
     * Orders installed plugins so each follows its dependencies, using listedVersions to accept a
     * dependency only once it is already in the list. Plugins whose dependencies are never
     * satisfied are left out silently, not reported.
     */
    private List<AmPlugin> getListOfInstalledPluginsInDependencySafeOrder() throws SMSException, SSOException {
        List<AmPlugin> safeOrder = new ArrayList<>();
        Set<AmPlugin> plugins = allPlugins;
        Set<AmPlugin> pluginsToTryNextTime;
        int lastPluginCount = -1;
        Map<String, String> listedVersions = new HashMap<>();
        while (lastPluginCount != plugins.size()) {
            lastPluginCount = plugins.size();
            pluginsToTryNextTime = new HashSet<>();
            for (AmPlugin plugin : plugins) {
                if (pluginRegistry.getInstalledPluginNames().contains(pluginRegistry.getPluginName(plugin))) {
                    if (getMissingDependencies(plugin.getDependencies(), listedVersions).isEmpty()) {
                        listedVersions.put(pluginRegistry.getPluginName(plugin), plugin.getPluginVersion());
                        safeOrder.add(plugin);
                    } else {
                        pluginsToTryNextTime.add(plugin);
                    }
                }
            }
            plugins = pluginsToTryNextTime;
        }
        return safeOrder;
    }

    /**
     * Checks against the registry's installed versions rather than a per-call map.
     */
    @VisibleForTesting
    private Set<String> getMissingDependencies(Map<Class<? extends AmPlugin>, String> dependencies)
            throws SMSException, SSOException, ValueNotFoundException {
        return getMissingDependencies(dependencies, pluginRegistry.getPluginNameVersions());
    }

    /**
     * Returns the class names of dependencies that are unavailable or whose available version
     * falls outside the required spec. The available map must be keyed by the dependency's class
     * name. Example: available 1.5.0 against "[1.0.0,2.0.0)" gives gte 1.0.0 and lt 2.0.0,
     * satisfied; against "(1.5.0,2.0.0]" the gt 1.5.0 bound fails, so the name is returned.
     */
    static Set<String> getMissingDependencies(Map<Class<? extends AmPlugin>, String> dependencies,
            Map<String, String> available) {
        Set<String> unsatisfied = new HashSet<>();
        for (Map.Entry<Class<? extends AmPlugin>, String> dependency : dependencies.entrySet()) {
            String name = dependency.getKey().getName();
            if (available.containsKey(name)) {
                String version = available.get(name);
                Version v = Version.valueOf(version);
                Matcher rangeMatcher = VERSION_RANGE_PATTERN.matcher(dependency.getValue());
                CompositeExpression expression;
                // Group 1 selects an inclusive or exclusive lower bound and group 4 an inclusive
                // or exclusive upper bound.
                if (rangeMatcher.matches()) {
                    String from = rangeMatcher.group(2);
                    String to = rangeMatcher.group(3);
                    expression = (rangeMatcher.group(1).equals("[")
                            ? CompositeExpression.Helper.gte(from)
                            : CompositeExpression.Helper.gt(from))
                            .and(rangeMatcher.group(4).equals("]")
                                    ? CompositeExpression.Helper.lte(to)
                                    : CompositeExpression.Helper.lt(to));
                } else {
                    // Any spec not in range form, such as a bare "1.5.0", must match the available
                    // version exactly.
                    expression = CompositeExpression.Helper.eq(dependency.getValue());
                }
                if (!v.satisfies(expression)) {
                    unsatisfied.add(name);
                }
            } else {
                // A dependency with no available entry is always unsatisfied, whatever its spec.
                unsatisfied.add(name);
            }
        }
        return unsatisfied;
    }

}
