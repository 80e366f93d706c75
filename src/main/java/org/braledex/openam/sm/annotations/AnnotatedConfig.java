/*
 * Scans an interface once, in the constructor, and pairs it with a Config. The scan gathers an
 * attribute description for each method carrying Attribute and a sub-configuration description for
 * each method returning Singleton, which schema building then reads. Most getters pass Config
 * values straight through, and subclasses such as AnnotatedService add service-level data on top.
 */
package org.braledex.openam.sm.annotations;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.sm.annotations.subconfigs.Singleton;

/**
 * A configuration described by an annotated interface: its {@link Config}, the attributes of its methods
 * carrying {@link Attribute}, and a sub-configuration for each method returning {@link Singleton}.
 */
public abstract class AnnotatedConfig {

    final Config config;
    private final Class<?> type;
    private final List<AnnotatedAttribute> attributes = new ArrayList<>();
    private final List<AnnotatedSubConfig> subConfigs = new ArrayList<>();

    AnnotatedConfig(Class<?> type, Config config) {
        this.type = type;
        this.config = config;
        // getMethods also returns public methods inherited from superinterfaces, in an unspecified
        // order, so the order of both lists does not follow source order.
        for (Method method : type.getMethods()) {
            // Attribute is checked first, so a method carrying it counts as an attribute even if
            // it returns Singleton.
            if (method.isAnnotationPresent(Attribute.class)) {
                attributes.add(new AnnotatedAttribute(method));
            } else if (method.getReturnType() == Singleton.class) {
                // This cast throws ClassCastException when the method returns a raw Singleton with
                // no type argument.
                ParameterizedType singleton = (ParameterizedType) method.getGenericReturnType();
                // The type argument must itself be a plain class; a nested generic such as
                // Singleton<List<String>> fails this cast.
                subConfigs.add(new AnnotatedSubConfig((Class<?>) singleton.getActualTypeArguments()[0]));
            }
        }
    }

    /** The annotated interface. */
    public Class<?> getType() {
        return type;
    }

    public String getName() {
        return config.name();
    }

    public String getResourceName() {
        return config.resourceName();
    }

    public String getDescriptionKey() {
        return config.descriptionKey();
    }

    public boolean isCollection() {
        return config.collection();
    }

    public boolean isContainer() {
        return config.container();
    }

    public boolean isHiddenFromConfigUi() {
        return config.hiddenFromConfigUi();
    }

    /** The class that validates the whole configuration, if it names one. */
    public Optional<Class<?>> getValidator() {
        // void.class is the annotation's marker for no validator.
        return config.validator() == void.class ? Optional.empty() : Optional.of(config.validator());
    }

    public List<AnnotatedAttribute> getAttributes() {
        // The list built in the constructor is returned as it is, so a caller that changes it
        // changes this configuration.
        return attributes;
    }

    public List<AnnotatedSubConfig> getSubConfigs() {
        return subConfigs;
    }
}
