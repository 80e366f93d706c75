package org.braledex.openam.plugins;

import java.io.InputStream;
import java.nio.file.Path;

/**
 * What a plugin calls to add services, authentication modules and nodes, and secret store types to the server.
 */
public interface PluginTools {

    /**
     * Registers the services of a service definition.
     */
    void addSmsService(InputStream inputStream) throws PluginException;

    /**
     * Registers an authentication module's service definition and lists the module among the authenticators.
     */
    void addAuthModule(Class<?> moduleClass, InputStream inputStream) throws PluginException;

    /**
     * Installs, when missing, and starts the service of a node and adds the node to the node registry.
     *
     * @deprecated use {@link #installAuthNode(Class)} and {@link #startAuthNode(Class)}
     */
    @Deprecated
    void registerAuthNode(Class<?> nodeClass) throws PluginException;

    /**
     * Adds a node to the node registry alone.
     */
    void addNodeToRegistry(Class<?> nodeClass);

    void upgradeAuthNode(Class<?> nodeClass) throws PluginException;

    void installAuthNode(Class<?> nodeClass) throws PluginException;

    void uninstallAuthNode(Class<?> nodeClass) throws PluginException;

    void startAuthNode(Class<?> nodeClass) throws PluginException;

    /**
     * Installs, when missing, and starts the service an annotated interface describes.
     *
     * @deprecated use {@link #installService(Class)} and {@link #startService(Class)}
     */
    @Deprecated
    void registerService(Class<?> serviceClass) throws PluginException;

    void installService(Class<?> serviceClass) throws PluginException;

    void startService(Class<?> serviceClass) throws PluginException;

    void installSecretsStoreType(Class<?> type) throws PluginException;

    void startSecretsStoreType(Class<?> type) throws PluginException;

    /**
     * A path relative to the server's installation folder, resolved.
     */
    Path resolveInstallationPath(String path);
}
