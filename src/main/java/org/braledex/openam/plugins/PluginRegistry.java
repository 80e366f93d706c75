package org.braledex.openam.plugins;

import com.iplanet.sso.SSOException;
import com.sun.identity.shared.datastruct.ValueNotFoundException;
import com.sun.identity.sm.SMSException;

import java.util.Map;
import java.util.Set;

/**
 * Records the installed plugins and their versions.
 */
public interface PluginRegistry {

    /**
     * The name a plugin is recorded under: its class name.
     */
    default String getPluginName(AmPlugin plugin) {
        return plugin.getClass().getName();
    }

    Set<String> getInstalledPluginNames() throws SSOException, SMSException;

    /**
     * The installed version of each installed plugin, by name.
     */
    Map<String, String> getPluginNameVersions() throws SSOException, SMSException, ValueNotFoundException;

    /**
     * Records a plugin as installed at its version.
     */
    void addPlugin(AmPlugin plugin) throws SSOException, SMSException;

    /**
     * Records the new version of an installed plugin.
     */
    void pluginUpgraded(String name, String version) throws SSOException, SMSException;
}
