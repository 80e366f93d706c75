/*
 * Records installed plugins and their versions in SMS, under a "plugins" sub-configuration of the
 * amPluginService global configuration. Every public method first looks up the config manager
 * through getServiceConfigManager. If the service is not registered, the read methods return empty
 * collections and the write methods throw IllegalStateException. Each plugin is a
 * sub-configuration of type "plugin" with a single version attribute: addPlugin creates it and
 * pluginUpgraded overwrites it.
 */
package org.braledex.openam.plugins;

import com.iplanet.sso.SSOException;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.shared.datastruct.ValueNotFoundException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.utils.CollectionUtils;

/**
 * An SMS-based implementation of a {@link PluginRegistry}.
 */
public class SmsPluginRegistry implements PluginRegistry {

    /** The name of the amPlugin SMS Service. */
    public static final String SERVICE_NAME = "amPluginService";

    /**
     * Attribute key under which each plugin sub-configuration stores its version, both when
     * written and when read back.
     */
    private static final String VERSION_ATTR = "version";

    private final CoreWrapper coreWrapper;

    /**
     * Construct an SMS backed plugin registry.
     * @param coreWrapper The core wrapper is used to get a reference of the service config manager.
     */
    @Inject
    public SmsPluginRegistry(CoreWrapper coreWrapper) {
        this.coreWrapper = coreWrapper;
    }

    @Override
    public Set<String> getInstalledPluginNames() throws SSOException, SMSException {

        Optional<ServiceConfigManager> serviceConfigManager = getServiceConfigManager();

        // The names come straight from the child entries of the "plugins" node, so they match the
        // names used by addPlugin.
        return serviceConfigManager.isPresent()
                ? getPluginsServiceConfig(serviceConfigManager.get()).getSubConfigNames()
                : Collections.emptySet();
    }

    @Override
    public Map<String, String> getPluginNameVersions() throws SSOException, SMSException, ValueNotFoundException {

        Optional<ServiceConfigManager> serviceConfigManager = getServiceConfigManager();

        // An absent service gives an empty map rather than an error, so callers can run before the
        // plugin service is installed.
        return serviceConfigManager.isPresent()
                ? toPluginNameVersionMap(getPluginsServiceConfig(serviceConfigManager.get()))
                : Collections.emptyMap();
    }

    @Override
    public void addPlugin(AmPlugin plugin) throws SSOException, SMSException {
        ServiceConfigManager serviceConfigManager = getServiceConfigManager()
                .orElseThrow(() -> new IllegalStateException("Plugin service is not ready"));

        ServiceConfig sc = getPluginsServiceConfig(serviceConfigManager);

        // The version is wrapped in a one-element set because SMS attribute values are sets of
        // strings; the sub-configuration is created with priority 0.
        sc.addSubConfig(getPluginName(plugin), "plugin", 0,
                Collections.singletonMap(VERSION_ATTR, CollectionUtils.asSet(plugin.getPluginVersion())));
    }

    @Override
    public void pluginUpgraded(String name, String version) throws SSOException, SMSException {
        ServiceConfigManager serviceConfigManager = getServiceConfigManager()
                .orElseThrow(() -> new IllegalStateException("Plugin service is not ready"));

        ServiceConfig pluginConfig = getPluginsServiceConfig(serviceConfigManager).getSubConfig(name);

        // Replaces the version attribute of an existing entry; the entry must already have been
        // created by addPlugin.
        pluginConfig.setAttributes(Collections.singletonMap(VERSION_ATTR, CollectionUtils.asSet(version)));
    }

    private static ServiceConfig getPluginsServiceConfig(ServiceConfigManager scm)
            throws SSOException, SMSException {
        // Shared parent node for every plugin entry; all reads and writes in this class go through
        // it.
        return scm.getGlobalConfig(null).getSubConfig("plugins");
    }

    private static Map<String, String> toPluginNameVersionMap(ServiceConfig sc)
            throws SMSException, SSOException, ValueNotFoundException {
        Map<String, String> plugins = new HashMap<>();

        for (String name : sc.getSubConfigNames()) {
            // For example, an entry "foo" whose version set is {"1.2"} becomes "foo" -> "1.2"; an
            // entry without a version makes the whole call fail with ValueNotFoundException.
            plugins.put(name, CollectionHelper.getMapAttrThrows(sc.getSubConfig(name).getAttributes(), VERSION_ATTR));
        }

        return plugins;
    }

    private Optional<ServiceConfigManager> getServiceConfigManager() throws SMSException, SSOException {
        // Nothing is cached: the check runs on every call, so the registry starts working as soon
        // as the service is registered.
        if (new ServiceManager(coreWrapper.getAdminToken()).getServiceNames().contains(SERVICE_NAME)) {
            return Optional.of(coreWrapper.getServiceConfigManager(SERVICE_NAME,
                    coreWrapper.getAdminToken()));
        } else {
            return Optional.empty();
        }
    }
}
