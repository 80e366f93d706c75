package org.braledex.openam.sm.annotations;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.sm.annotations.subconfigs.Singleton;

/**
 * Builds instances of annotated configuration interfaces. Each attribute method returns the attribute's current
 * values as its Java type, read again at each call; each {@link Singleton} method returns its sub-configuration.
 */
public class InstanceBuilder {

    /**
     * An instance of the stored configuration: the stored values over the schema's defaults.
     *
     * @param config the annotated configuration
     * @param realm the realm the configuration is read in, if any
     * @param serviceConfig the configuration the values are read from
     * @param serviceSchema the schema whose sub-schemas the sub-configurations' defaults come from
     * @return an instance of the configuration's interface
     */
    public Object buildInstance(AnnotatedConfig config, Optional<Realm> realm,
            Optional<ServiceConfigSupplier> serviceConfig, ServiceSchemaSupplier serviceSchema) {
        return build(config, realm, serviceConfig, serviceSchema, () -> serviceConfig.orElseThrow().get());
    }

    /**
     * An instance of the schema's defaults alone. Its sub-configurations can be read, written and deleted only
     * when a configuration is given.
     */
    public Object buildDefaults(AnnotatedConfig config, Optional<Realm> realm,
            Optional<ServiceConfigSupplier> serviceConfig, ServiceSchemaSupplier serviceSchema) {
        return build(config, realm, serviceConfig, serviceSchema, () -> serviceSchema.get().getAttributeDefaults());
    }

    private Object build(AnnotatedConfig config, Optional<Realm> realm, Optional<ServiceConfigSupplier> serviceConfig,
            ServiceSchemaSupplier serviceSchema, Values values) {
        return Proxy.newProxyInstance(config.getType().getClassLoader(), new Class<?>[] {config.getType()},
                (proxy, method, args) -> {
                    for (AnnotatedAttribute attribute : config.getAttributes()) {
                        if (attribute.attributeName.equals(method.getName())) {
                            return attribute.typeAdapter.fromConfig(
                                    values.get().getOrDefault(attribute.attributeName, Collections.emptySet()));
                        }
                    }
                    if (method.getReturnType() == Singleton.class) {
                        Type type = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
                        AnnotatedSubConfig subConfig = config.getSubConfigs().stream()
                                .filter(candidate -> candidate.getType() == type)
                                .findFirst()
                                .orElseThrow();
                        return new SingletonSubConfig(this, subConfig, realm, serviceConfig, serviceSchema);
                    }
                    return InvocationHandler.invokeDefault(proxy, method, args);
                });
    }

    /**
     * Reads the values of the configuration's attributes.
     */
    private interface Values {

        Map<String, Set<String>> get() throws SMSException, SSOException;
    }
}
