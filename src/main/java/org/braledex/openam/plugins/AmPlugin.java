package org.braledex.openam.plugins;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A plugin of the server, found with {@link java.util.ServiceLoader}. {@link PluginLifecycle} calls its
 * lifecycle methods in an order that respects its dependencies.
 */
public interface AmPlugin {

    /**
     * The plugin's version, in semantic version form; {@code 0.0.0} while it is developed.
     */
    String getPluginVersion();

    /**
     * The plugins this one needs, each with the version it needs: an exact version or a range such as
     * {@code [1.0.0,2.0.0)}.
     */
    default Map<Class<? extends AmPlugin>, String> getDependencies() {
        return Collections.emptyMap();
    }

    /**
     * Called once, when the plugin is first found, to install what it adds to the server.
     */
    default void onInstall() throws PluginException {
    }

    /**
     * Called when the installed version differs from this one, or this one is {@code 0.0.0}.
     *
     * @param fromVersion the installed version
     */
    default void upgrade(String fromVersion) throws PluginException {
    }

    /**
     * Called at each start of the server, once the plugins it depends on have started.
     */
    default void onStartup(StartupType startupType) throws PluginException {
    }

    /**
     * Called at start instead of {@link #onStartup(StartupType)} when a plugin it depends on did not start.
     *
     * @param missingDependencies the names of those plugins
     */
    default void onUnsatisfiedDependency(Set<String> missingDependencies) {
    }

    /**
     * Called when the server is upgraded from one version to another.
     */
    default void onAmUpgrade(String fromVersion, String toVersion) throws PluginException {
    }

    /**
     * Called when the server shuts down.
     */
    default void onShutdown() {
    }

    /**
     * The schema XML of the plugin's services by service name, loaded into memory at each start; may be null.
     */
    default Map<String, String> getServiceSchemaXML() {
        return null;
    }
}
