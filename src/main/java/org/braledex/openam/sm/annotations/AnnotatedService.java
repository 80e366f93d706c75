package org.braledex.openam.sm.annotations;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.braledex.openam.annotations.sm.Config;

/**
 * A service described by an annotated interface. A service-scoped interface holds its realm and global parts
 * as nested interfaces with their own {@link Config}, which take the texts they leave empty from the service.
 *
 * @param <T> the annotated interface
 */
public class AnnotatedService<T> extends AnnotatedConfig {

    private final List<AnnotatedService<?>> subServices;

    /**
     * Describes the service of an interface carrying {@link Config}.
     */
    public AnnotatedService(Class<T> type) {
        this(type, type.getAnnotation(Config.class));
    }

    /**
     * Describes the service of an interface with the given {@link Config} in place of the interface's own.
     */
    public AnnotatedService(Class<T> type, Config config) {
        super(type, config);
        subServices = !isService() ? List.of() : Arrays.stream(type.getDeclaredClasses())
                .filter(part -> part.isAnnotationPresent(Config.class))
                .map(part -> new AnnotatedService<>(part,
                        new ServiceConfigImpl(config, part.getAnnotation(Config.class))))
                .collect(Collectors.toList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<T> getType() {
        return (Class<T>) super.getType();
    }

    public String getVersion() {
        return config.version();
    }

    public String getI18nFileName() {
        return config.i18nFile();
    }

    public boolean isGlobal() {
        return config.scope() == Config.Scope.GLOBAL;
    }

    public boolean isRealm() {
        return config.scope() == Config.Scope.REALM;
    }

    public boolean isIdentity() {
        return config.scope() == Config.Scope.IDENTITY;
    }

    /** Whether the service is made of realm and global parts. */
    public boolean isService() {
        return config.scope() == Config.Scope.SERVICE;
    }

    /** The realm and global parts of a service-scoped service. */
    public List<AnnotatedService<?>> getSubServices() {
        return subServices;
    }
}
