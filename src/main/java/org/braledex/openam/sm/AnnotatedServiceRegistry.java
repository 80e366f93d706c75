package org.braledex.openam.sm;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SmsSupport;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.sm.annotations.AnnotatedService;
import org.braledex.openam.sm.annotations.ConfigBuilder;
import org.braledex.openam.sm.annotations.InstanceBuilder;
import org.braledex.openam.sm.annotations.SchemaBuilder;

/**
 * Installs, starts, upgrades and removes the services that annotated interfaces describe, and reads and writes
 * their global configuration as instances of those interfaces. A service is described by its interface's own
 * {@link Config}, or by the {@link Config} given with it.
 */
@Singleton
public class AnnotatedServiceRegistry {

    private final SchemaBuilder schemaBuilder;
    private final CoreWrapper coreWrapper;
    private final InstanceBuilder instanceBuilder;
    private volatile boolean pluginsAreInstalled;

    @Inject
    public AnnotatedServiceRegistry(SchemaBuilder schemaBuilder, CoreWrapper coreWrapper,
            InstanceBuilder instanceBuilder) {
        this.schemaBuilder = schemaBuilder;
        this.coreWrapper = coreWrapper;
        this.instanceBuilder = instanceBuilder;
    }

    /**
     * Registers the service's generated XML definition: its service entry and its schema.
     */
    public <T> void installService(Class<T> type) throws SSOException, SMSException {
        installService(type, type.getAnnotation(Config.class));
    }

    public <T> void installService(Class<T> type, Config config) throws SSOException, SMSException {
        install(toXml(new AnnotatedService<>(type, config)));
    }

    /**
     * Makes an installed service known to this server: its generated schema is held in {@link SchemaMemory}.
     */
    public <T> void startService(Class<T> type) throws SSOException, SMSException {
        startService(type, type.getAnnotation(Config.class));
    }

    public <T> void startService(Class<T> type, Config config) throws SSOException, SMSException {
        AnnotatedService<T> service = new AnnotatedService<>(type, config);
        SchemaMemory.putServiceSchema(service.getName(), toXml(service));
    }

    /**
     * Installs the service when it is not registered yet, then starts it.
     */
    public <T> void registerService(Class<T> type) throws SSOException, SMSException {
        registerService(type, type.getAnnotation(Config.class));
    }

    public <T> void registerService(Class<T> type, Config config) throws SSOException, SMSException {
        AnnotatedService<T> service = new AnnotatedService<>(type, config);
        String xml = toXml(service);
        if (!coreWrapper.getServiceManager(coreWrapper.getAdminToken()).getServiceNames()
                .contains(service.getName())) {
            install(xml);
        }
        SchemaMemory.putServiceSchema(service.getName(), xml);
    }

    /**
     * Stores the newly generated schema in place of the installed one, in memory too when the service is started.
     */
    public <T> void upgradeService(Class<T> type, Config config) throws SSOException, SMSException {
        AnnotatedService<T> service = new AnnotatedService<>(type, config);
        String xml = toXml(service);
        install(xml);
        if (SchemaMemory.getServiceSchema(service.getName()) != null) {
            SchemaMemory.putServiceSchema(service.getName(), xml);
        }
    }

    /**
     * Removes the service, so that it is no longer registered.
     */
    public <T> void unregisterService(Class<T> type, Config config) throws SSOException, SMSException {
        coreWrapper.getServiceManager(coreWrapper.getAdminToken())
                .deleteService(new AnnotatedService<>(type, config).getName());
    }

    /**
     * The global configuration of a started service as an instance of its interface, whose methods read the
     * current values.
     */
    public <T> T getGlobalSingleton(Class<T> type) {
        AnnotatedService<T> service = new AnnotatedService<>(type);
        String name = service.getName();
        return type.cast(instanceBuilder.buildInstance(service, Optional.empty(),
                Optional.of(() -> coreWrapper.getServiceConfigManager(name, coreWrapper.getAdminToken())
                        .getGlobalConfig(null)),
                () -> coreWrapper.getServiceSchemaManager(name, coreWrapper.getAdminToken()).getGlobalSchema()));
    }

    /**
     * Stores the values of an instance of an annotated interface as its service's global configuration.
     */
    public <T> void updateGlobalSingleton(T value) throws SSOException, SMSException {
        AnnotatedService<?> service = new AnnotatedService<>(Arrays.stream(value.getClass().getInterfaces())
                .filter(type -> type.isAnnotationPresent(Config.class))
                .findFirst()
                .orElseThrow());
        coreWrapper.getServiceConfigManager(service.getName(), coreWrapper.getAdminToken()).getGlobalConfig(null)
                .setAttributes(new ConfigBuilder().build(value, service));
    }

    /**
     * Records that plugin installation has finished.
     */
    public void setPluginsAreInstalled(boolean pluginsAreInstalled) {
        this.pluginsAreInstalled = pluginsAreInstalled;
    }

    private void install(String xml) throws SSOException, SMSException {
        coreWrapper.getServiceManager(coreWrapper.getAdminToken())
                .registerServices(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private String toXml(AnnotatedService<?> service) {
        return SmsSupport.toXml(schemaBuilder.buildSchema(service));
    }
}
