package org.braledex.openam.plugins;

import com.google.common.collect.ImmutableSet;
import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceManager;
import com.sun.identity.sm.ServiceSchema;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.Node.Metadata;
import org.braledex.openam.authentication.NodeRegistry;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.secrets.BaseSecretStoreProvider;
import org.braledex.openam.secrets.LockedSecretStoreProvider;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.secrets.SimpleSecretStoreProvider;
import org.braledex.openam.secrets.config.GlobalSecrets;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.utils.CollectionUtils;

/**
 * Implementation of PluginTools.
 */
public class PluginToolsImpl implements PluginTools {

    private final CoreWrapper coreWrapper;
    private final NodeRegistry nodeRegistry;
    private final AnnotatedServiceRegistry annotatedServiceRegistry;
    private final Secrets secrets;

    /**
     * Construct a new PluginToolsImpl.
     *
     * @param coreWrapper An instance of the CoreWrapper.
     * @param nodeRegistry An instance of the NodeRegistry.
     * @param annotatedServiceRegistry An instance of the AnnotatedServiceRegistry.
     * @param secrets An instance of the Secrets system.
     */
    @Inject
    public PluginToolsImpl(CoreWrapper coreWrapper, NodeRegistry nodeRegistry,
            AnnotatedServiceRegistry annotatedServiceRegistry, Secrets secrets) {
        this.coreWrapper = coreWrapper;
        this.nodeRegistry = nodeRegistry;
        this.annotatedServiceRegistry = annotatedServiceRegistry;
        this.secrets = secrets;
    }

    /**
     * Adds the service described in the supplied service definition file to OpenAM.
     *
     * @param inputStream Stream containing the service definition file.
     * @throws PluginException If there is an error registering the service.
     */
    @Override
    public void addSmsService(InputStream inputStream) throws PluginException {
        createSmsService(inputStream);
    }

    /**
     * Adds an authentication module described by the moduleClass class and with the service sms definition file
     * available in the inputStream.
     *
     * @param moduleClass Class of the authentication module.
     * @param inputStream Stream containing the service sms definition file.
     * @throws PluginException Should anything go wrong server side during the creation of the service sms file or
     * while saving the service.
     */
    @Override
    public void addAuthModule(Class<?> moduleClass, InputStream inputStream) throws PluginException {
        // The service definition is registered before the authenticator list is touched, so a
        // failure here leaves the list unchanged. A failure in the later step leaves the service
        // registered but the module unlisted.
        addSmsService(inputStream);
        try {
            // first we need to add this new authenticator to the list of available auth modules
            ServiceSchema ss = coreWrapper.getServiceSchemaManager("iPlanetAMAuthService",
                    coreWrapper.getAdminToken()).getGlobalSchema();
            Map<String, Set<String>> attrValues = ss.getAttributeDefaults();
            Set<String> values = attrValues.get("iplanet-am-auth-authenticators");

            // A missing attribute and an empty set both start a new set, so the module class is
            // the only authenticator listed.
            if (CollectionUtils.isEmpty(values)) {
                values = new HashSet<>();
            }
            // Because the values are a set, adding a class that is already listed leaves one
            // entry.
            values.add(moduleClass.getName());
            // The whole set is written back as the new default, replacing the previous value of
            // the attribute.
            ss.setAttributeDefaults("iplanet-am-auth-authenticators", values);
        } catch (SMSException | SSOException e) {
            throw new PluginException("An exception occurred during auth module registration", e);
        }
    }

    /**
     * Registers the supplied AuthNode with OpenAM.
     *
     * @param nodeClass The AuthNode to register.
     * @throws PluginException If there was an error during the registration.
     */
    @Deprecated
    @Override
    public void registerAuthNode(Class<?> nodeClass) throws PluginException {
        // The Node type and the Metadata annotation are both checked before anything is
        // registered.
        Metadata metadata = getValidNodeMetaData(nodeClass);
        NodeConfig nodeConfig = new NodeConfig(nodeClass, metadata);
        try {
            // The service is registered before the node registry entry. If this throws, the
            // registry is left unchanged.
            annotatedServiceRegistry.registerService(metadata.configClass(), nodeConfig);
        } catch (SMSException | SSOException e) {
            throw new PluginException("Could not register node", e);
        }
        // The registry key is the simple class name, so two node classes with the same simple name
        // in different packages share one key.
        nodeRegistry.registerNode(nodeClass, nodeConfig.name());
    }

    /**
     * Adds an {@link org.braledex.openam.auth.node.api.Node} to the registry without registering any service
     * with OpenAM.
     *
     * @param nodeClass the node class to register
     */
    @Override
    public void addNodeToRegistry(Class<?> nodeClass) {
        // Only the in-memory registry is updated. No SMS service is registered, installed or
        // started.
        if (!Node.class.isAssignableFrom(nodeClass)) {
            throw new IllegalArgumentException("nodeClass must be an implementation of " + Node.class.getName());
        }

        Metadata metadata = getNodeMetaData(nodeClass);
        NodeConfig nodeConfig = new NodeConfig(nodeClass, metadata);
        nodeRegistry.registerNode(nodeClass, nodeConfig.name());
    }

    /**
     * Upgrades the service of the supplied node.
     * <p>
     * The node is not registered in the NodeRegistry by this method.
     *
     * @param nodeClass the node class to upgrade
     * @throws PluginException If there was an error during the upgrade.
     */
    @Override
    public void upgradeAuthNode(Class<?> nodeClass) throws PluginException {
        // Unlike install and start, this method never adds the node to the registry, as the
        // Javadoc states.
        if (!Node.class.isAssignableFrom(nodeClass)) {
            throw new IllegalArgumentException("nodeClass must be an implementation of " + Node.class.getName());
        }

        Metadata metadata = getNodeMetaData(nodeClass);
        NodeConfig nodeConfig = new NodeConfig(nodeClass, metadata);
        try {
            annotatedServiceRegistry.upgradeService(metadata.configClass(), nodeConfig);
        } catch (SMSException | SSOException e) {
            throw new PluginException("Could not register node", e);
        }
    }

    /**
     * Registers an {@link org.braledex.openam.auth.node.api.Node} with OpenAM before it can be assigned to an
     * authentication tree.
     *
     * @param nodeClass the node class to register
     * @throws PluginException If there was an error during the registration.
     */
    @Override
    public void installAuthNode(Class<?> nodeClass) throws PluginException {
        if (!Node.class.isAssignableFrom(nodeClass)) {
            throw new IllegalArgumentException("nodeClass must be an implementation of " + Node.class.getName());
        }

        Metadata metadata = getNodeMetaData(nodeClass);
        NodeConfig nodeConfig = new NodeConfig(nodeClass, metadata);
        try {
            // The service is installed first, so a failed install never leaves a registry entry
            // behind.
            annotatedServiceRegistry.installService(metadata.configClass(), nodeConfig);
        } catch (SMSException | SSOException e) {
            throw new PluginException("Could not register node", e);
        }

        nodeRegistry.registerNode(nodeClass, nodeConfig.name());
    }

    /**
     * Unregisters the {@link org.braledex.openam.auth.node.api.Node}.
     *
     * @param nodeClass the node class to unregister
     * @throws PluginException If there was an error during uninstallation.
     */
    @Override
    public void uninstallAuthNode(Class<?> nodeClass) throws PluginException {
        // Both the Node type and the annotation are required here too, since the service is
        // located through metadata.configClass().
        Metadata metadata = getValidNodeMetaData(nodeClass);
        NodeConfig nodeConfig = new NodeConfig(nodeClass, metadata);
        try {
            // If unregistering the service fails, the node keeps its registry entry.
            annotatedServiceRegistry.unregisterService(metadata.configClass(), nodeConfig);
        } catch (SMSException | SSOException e) {
            throw new PluginException("Could not register node", e);
        }

        // The entry is removed by simple class name, matching the key used when it was registered.
        nodeRegistry.unregisterNode(nodeConfig.name());
    }

    /**
     * Registers an existing {@link Node} with OpenAM that has already been installed previously.
     *
     * @param nodeClass the node class to register
     * @throws PluginException If there was an error during registration.
     */
    @Override
    public void startAuthNode(Class<?> nodeClass) throws PluginException {

        if (!Node.class.isAssignableFrom(nodeClass)) {
            throw new IllegalArgumentException("nodeClass must be an implementation of " + Node.class.getName());
        }

        Metadata metadata = getNodeMetaData(nodeClass);
        NodeConfig nodeConfig = new NodeConfig(nodeClass, metadata);

        try {
            // The service must already be installed. This only starts it, then adds the registry
            // entry.
            annotatedServiceRegistry.startService(metadata.configClass(), nodeConfig);
        } catch (SMSException | SSOException e) {
            throw new PluginException("Could not register node", e);
        }

        nodeRegistry.registerNode(nodeClass, nodeConfig.name());
    }

    /**
     * This checks only the annotation. Callers check Node assignability first.
     */
    private Metadata getNodeMetaData(Class<?> nodeClass) {
        Metadata metadata = nodeClass.getAnnotation(Metadata.class);
        if (metadata == null) {
            throw new IllegalArgumentException("nodeClass must be annotated with " + Metadata.class.getName());
        }
        return metadata;
    }

    /**
     * Registers the service described by the annotations of the specified config bean.
     *
     * @param serviceClass An annotated service config bean class.
     * @throws PluginException If there was an error registering the service.
     */
    @Deprecated
    @Override
    public void registerService(Class<?> serviceClass) throws PluginException {
        try {
            annotatedServiceRegistry.registerService(serviceClass);
        } catch (SSOException | SMSException e) {
            throw new PluginException("Could not register service", e);
        }
    }

    /**
     * Installs the service described by the annotations of the specified config bean.
     *
     * @param serviceClass An annotated service config bean class.
     * @throws PluginException If there was an error registering the service.
     */
    @Override
    public void installService(Class<?> serviceClass) throws PluginException {
        try {
            annotatedServiceRegistry.installService(serviceClass);
        } catch (SSOException | SMSException e) {
            throw new PluginException("Could not register service", e);
        }
    }

    @Override
    public void startService(Class<?> serviceClass) throws PluginException {
        try {
            annotatedServiceRegistry.startService(serviceClass);
        } catch (SSOException | SMSException e) {
            throw new PluginException("Could not register service", e);
        }
    }

    /**
     * Registers the new secrets store type, by installing its service, adding it to the GlobalSecrets store types
     * and adding the new secrets store to the registry of secrets stores.
     *
     * @param type The class used to record the new secrets store properties in configuration and to populate the UI.
     * @throws PluginException if unable to handle the supplied type
     */
    @Override
    public void installSecretsStoreType(Class<?> type) throws PluginException {
        // Only subtypes of the simple or locked provider are accepted. Any other
        // BaseSecretStoreProvider is rejected.
        if (!SimpleSecretStoreProvider.class.isAssignableFrom(type) &&
                !LockedSecretStoreProvider.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("secretsStoreClass must be an implementation of "
                    + SimpleSecretStoreProvider.class + " or " + LockedSecretStoreProvider.class);
        }
        // asSubclass throws ClassCastException if type is not a BaseSecretStoreProvider.
        Class<? extends BaseSecretStoreProvider> secretsStoreClass = type.asSubclass(BaseSecretStoreProvider.class);

        try {
            // register the core configuration attributes within SMS
            annotatedServiceRegistry.installService(secretsStoreClass);
        } catch (SSOException | SMSException e) {
            throw new PluginException("Could not register new service", e);
        }

        // This runs only after a successful install. If it fails, the service stays installed but
        // is not listed in GlobalSecrets.
        try {
            // with the service installed, there's now work to do to get everything aware of it.
            // firstly, we add the new store type to the GlobalSecrets configuration
            GlobalSecrets secretsSettings = annotatedServiceRegistry.getGlobalSingleton(GlobalSecrets.class);
            // The store type name is the simple class name. For example, a.b.MyStore becomes
            // "MyStore".
            String newServiceName = secretsStoreClass.getSimpleName();
            // The existing store types are kept and the new name is appended. Installing the same
            // type again does not duplicate it.
            annotatedServiceRegistry.updateGlobalSingleton(new UpdatedGlobalSecrets(secretsSettings, newServiceName));

            // and then we tell the accessible secrets what they can store secrets in
            secrets.registerSecretStore(secretsStoreClass);
        } catch (SMSException | SSOException e) {
            throw new PluginException("Could not obtain GlobalSecrets service to register in", e);
        }

    }

    /**
     * Starts the new secrets store type, by adding the new secrets store to the
     * registry of secrets stores.
     *
     * @param type The class used to record the new secrets store properties in configuration and to populate the UI.
     * @throws PluginException if unable to handle the supplied type
     */
    @Override
    public void startSecretsStoreType(Class<?> type) throws PluginException {

        // This is the same type check as installSecretsStoreType, although the message names only
        // the base class.
        if (!SimpleSecretStoreProvider.class.isAssignableFrom(type) &&
                !LockedSecretStoreProvider.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("secretsStoreClass must be an implementation of "
                    + BaseSecretStoreProvider.class);
        }
        // GlobalSecrets is not updated here, because the type was added to it at install time.
        Class<? extends BaseSecretStoreProvider> secretsStoreClass = type.asSubclass(BaseSecretStoreProvider.class);

        try {
            // start the already installed service within SMS
            annotatedServiceRegistry.startService(secretsStoreClass);
        } catch (SSOException | SMSException e) {
            throw new PluginException("Could not register new service", e);
        }

        // and then we tell the accessible secrets what they can store secrets in
        secrets.registerSecretStore(secretsStoreClass);

    }

    /**
     * Registers the services described in the supplied service definition file.
     *
     * @param serviceDefinition The service definition file.
     * @return The name of the first registered service.
     * @throws PluginException If there was an error during the registration.
     */
    private String createSmsService(InputStream serviceDefinition) throws PluginException {
        try {
            // The admin token is used, so registration does not depend on the caller's session.
            ServiceManager sm = coreWrapper.getServiceManager(coreWrapper.getAdminToken());
            Set<String> services = sm.registerServices(serviceDefinition);
            // When a definition holds several services, which one comes first depends on the
            // iteration order of the returned set. An empty set throws NoSuchElementException
            // here.
            return services.iterator().next();
        } catch (SSOException | SMSException e) {
            throw new PluginException("An exception occurred during service registration", e);
        }
    }

    /**
     * Resolves the path to a file in the installation directory to a proper path, or throws an exception if the path is
     * not a valid path.
     *
     * @param path The path to resolve. (relative to the installation directory)
     * @return The resolved path.
     */
    @Override
    public Path resolveInstallationPath(String path) {
        // Path.resolve returns an absolute argument unchanged and keeps any ".." segments. The
        // result is not normalised.
        return coreWrapper.getInstallationDirectory().resolve(path);
    }

    /**
     * Gets the node metadata from the supplied node class.
     *
     * @param nodeClass The {@link org.braledex.openam.auth.node.api.Node} class annotated with {@link Metadata}.
     * @return The metadata.
     */
    private Metadata getValidNodeMetaData(Class<?> nodeClass) {
        // Both checks throw IllegalArgumentException, never PluginException.
        if (!Node.class.isAssignableFrom(nodeClass)) {
            throw new IllegalArgumentException("nodeClass must be an implementation of " + Node.class.getName());
        }
        Metadata metadata = nodeClass.getAnnotation(Metadata.class);
        if (metadata == null) {
            throw new IllegalArgumentException("nodeClass must be annotated with " + Metadata.class.getName());
        }
        return metadata;
    }

    /**
     * Implementation of the {@link Config} annotation for
     * {@link org.braledex.openam.auth.node.api.Node} registrations.
     */
    private static class NodeConfig implements Config {

        private final Class<?> nodeClass;
        private final Metadata metadata;

        /**
         * Create a new NodeConfig.
         *
         * @param nodeClass The node class being annotated.
         * @param metadata The node metadata from the annotation.
         */
        NodeConfig(Class<?> nodeClass, Metadata metadata) {
            this.nodeClass = nodeClass;
            this.metadata = metadata;
        }

        @Override
        public Class<? extends Annotation> annotationType() {
            return Config.class;
        }

        @Override
        public String name() {
            // The simple name serves as the service name, the resource name and the registry key.
            // For example, a.b.MyNode becomes "MyNode".
            return nodeClass.getSimpleName();
        }

        @Override
        public String version() {
            // Every node service reports the same fixed version.
            return "1.0";
        }

        @Override
        public String resourceName() {
            return name();
        }

        @Override
        public boolean collection() {
            // A collection in realm scope lets each realm hold many configured instances of the
            // node.
            return true;
        }

        @Override
        public boolean container() {
            return false;
        }

        @Override
        public Scope scope() {
            return Scope.REALM;
        }

        @Override
        public String i18nFile() {
            // For example, a.b.MyNode gives the bundle path "a/b/MyNode". A nested class keeps its
            // "$".
            return nodeClass.getName().replace(".", "/");
        }

        @Override
        public String descriptionKey() {
            return "nodeDescription";
        }

        @Override
        public Class<?> validator() {
            // The validator comes from the node's own Metadata annotation.
            return metadata.configValidator();
        }

        @Override
        public boolean hiddenFromConfigUi() {
            return false;
        }
    }

    /**
     * Adapter class used to provide an updated view of the {@link GlobalSecrets} configuration.
     */
    private static class UpdatedGlobalSecrets implements GlobalSecrets {

        /**
         * This holds the previous store types followed by the new one, as an unmodifiable set.
         */
        private final ImmutableSet<String> storeTypes;

        private UpdatedGlobalSecrets(GlobalSecrets secretsSettings, String newServiceName) {
            // ImmutableSet keeps insertion order, drops duplicates and rejects null elements.
            storeTypes = ImmutableSet.<String>builder()
                    .addAll(secretsSettings.storeTypes())
                    .add(newServiceName)
                    .build();
        }

        @Override
        public Set<String> storeTypes() {
            return storeTypes;
        }
    }
}
