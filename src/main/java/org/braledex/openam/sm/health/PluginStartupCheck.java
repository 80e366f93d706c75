package org.braledex.openam.sm.health;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * Records the plugins that failed in the lifecycle, and where, for the server's health answer.
 */
@Singleton
public class PluginStartupCheck {

    private final Map<String, Set<FailureEvent>> failures = new ConcurrentHashMap<>();

    /**
     * Records that a plugin failed.
     *
     * @param pluginName the plugin's name
     * @param event the lifecycle step that failed
     */
    public void notifyFailure(String pluginName, FailureEvent event) {
        failures.computeIfAbsent(pluginName, name -> EnumSet.noneOf(FailureEvent.class)).add(event);
    }

    /**
     * The failed lifecycle steps by plugin name; empty when every plugin is sound.
     */
    public Map<String, Set<FailureEvent>> getFailures() {
        return Map.copyOf(failures);
    }

    /**
     * The lifecycle steps of a plugin.
     */
    public enum FailureEvent {
        ON_PLUGIN_INSTALL,
        ON_PLUGIN_UPGRADE,
        ON_PLUGIN_START,
        ON_AM_UPGRADE
    }
}
