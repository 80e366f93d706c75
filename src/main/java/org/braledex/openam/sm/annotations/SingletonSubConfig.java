/*
 * Reads, writes, deletes and builds defaults for one named sub config of a realm or global service
 * config. Both the sub config and its schema share the annotated sub config's name. Reads and
 * writes go through the optional ServiceConfigSupplier, and every method except defaults fails
 * with UnsupportedOperationException when it is absent. Schema lookups go through
 * getSchemaContainer.
 */
package org.braledex.openam.sm.annotations;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceSchema;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.annotations.subconfigs.Singleton;
import org.braledex.util.Reject;

class SingletonSubConfig implements Singleton {

    private final InstanceBuilder instanceBuilder;
    private final AnnotatedSubConfig subConfig;
    private final Optional<Realm> realm;
    private final Optional<ServiceConfigSupplier> serviceConfig;
    private final ServiceSchemaSupplier serviceSchema;

    SingletonSubConfig(InstanceBuilder instanceBuilder, AnnotatedSubConfig subConfig, Optional<Realm> realm,
            Optional<ServiceConfigSupplier> serviceConfig, ServiceSchemaSupplier serviceSchema) {
        this.instanceBuilder = instanceBuilder;
        this.subConfig = subConfig;
        this.realm = realm;
        this.serviceConfig = serviceConfig;
        this.serviceSchema = serviceSchema;
    }

    @Override
    public Object get() throws SMSException, SSOException {
        if (!serviceConfig.isPresent()) {
            throw new UnsupportedOperationException("Cannot get config instance from defaults");
        }
        // The sub config is looked up by name on each call, and get returns null when it is
        // missing. The supplier passed on fetches the sub config again each time it is invoked.
        if (serviceConfig.get().getServiceConfig().getSubConfigNames().contains(subConfig.getName())) {
            return instanceBuilder.buildInstance(subConfig, realm,
                    Optional.of(() -> serviceConfig.get().getServiceConfig().getSubConfig(subConfig.getName())),
                    this::getSchemaContainer);
        }
        return null;
    }

    @Override
    public void set(Object value) throws SSOException, SMSException {
        // The type check runs before the supplier check, so a value of the wrong type fails even
        // when only defaults are available.
        Reject.ifFalse(subConfig.getType().isInstance(value), "value must be an instance of " + subConfig.getType());
        if (!serviceConfig.isPresent()) {
            throw new UnsupportedOperationException("Cannot get config instance from defaults");
        }

        String name = subConfig.getName();
        // The value is converted before the existence check. An existing sub config has its
        // attributes replaced; a missing one is created with the name as both id and name, and
        // with priority 0.
        Map<String, Set<String>> attributes = new ConfigBuilder().build(value, subConfig);
        if (serviceConfig.get().getServiceConfig().getSubConfigNames().contains(name)) {
            serviceConfig.get().getServiceConfig().getSubConfig(name).setAttributes(attributes);
        } else {
            serviceConfig.get().getServiceConfig().addSubConfig(name, name, 0, attributes);
        }
    }

    @Override
    public void delete() throws SMSException, SSOException {
        if (!serviceConfig.isPresent()) {
            throw new UnsupportedOperationException("Cannot get config instance from defaults");
        }
        String name = subConfig.getName();
        // Deleting a sub config that does not exist does nothing.
        if (serviceConfig.get().getServiceConfig().getSubConfigNames().contains(name)) {
            serviceConfig.get().getServiceConfig().removeSubConfig(name);
        }
    }

    @Override
    public Object defaults() throws SMSException, SSOException {
        // Defaults need no stored config: only an empty config supplier and the schema lookup are
        // passed on.
        return instanceBuilder.buildDefaults(subConfig, realm, Optional.empty(), this::getSchemaContainer);
    }

    private ServiceSchema getSchemaContainer() throws SSOException, SMSException {
        // Looks up the sub schema under the same name as the sub config.
        String containerName = subConfig.getName();
        return serviceSchema.get().getSubSchema(containerName);
    }
}
