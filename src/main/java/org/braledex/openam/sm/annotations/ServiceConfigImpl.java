/*
 * Presents two Config annotations as one, letting the realm or global annotation override the
 * service-wide one. Text properties fall back to the service annotation when the realm or global
 * value is null or empty. Flags, scope and validator come only from the realm or global
 * annotation.
 */
package org.braledex.openam.sm.annotations;

import com.google.common.base.Strings;

import java.lang.annotation.Annotation;

import org.braledex.openam.annotations.sm.Config;

class ServiceConfigImpl implements Config {

    private final Config serviceAnnotation;
    private final Config realmOrGlobalAnnotation;

    ServiceConfigImpl(Config serviceAnnotation, Config realmOrGlobalAnnotation) {
        this.serviceAnnotation = serviceAnnotation;
        this.realmOrGlobalAnnotation = realmOrGlobalAnnotation;
    }

    @Override
    public String name() {
        String name = realmOrGlobalAnnotation.name();
        // For example, a realm or global name bar with service name foo gives bar; foo is used
        // only when the first value is null or empty.
        return Strings.isNullOrEmpty(name) ? serviceAnnotation.name() : name;
    }

    @Override
    public String version() {
        String version = realmOrGlobalAnnotation.version();
        return Strings.isNullOrEmpty(version) ? serviceAnnotation.version() : version;
    }

    @Override
    public String resourceName() {
        String resourceName = realmOrGlobalAnnotation.resourceName();
        return Strings.isNullOrEmpty(resourceName) ? serviceAnnotation.resourceName() : resourceName;
    }

    @Override
    public boolean collection() {
        // No fallback applies here: the service annotation's collection, container, scope,
        // validator and hidden flags are never consulted.
        return realmOrGlobalAnnotation.collection();
    }

    @Override
    public boolean container() {
        return realmOrGlobalAnnotation.container();
    }

    @Override
    public Scope scope() {
        return realmOrGlobalAnnotation.scope();
    }

    @Override
    public String i18nFile() {
        String i18nFile = realmOrGlobalAnnotation.i18nFile();
        return Strings.isNullOrEmpty(i18nFile) ? serviceAnnotation.i18nFile() : i18nFile;
    }

    @Override
    public String descriptionKey() {
        String descriptionKey = realmOrGlobalAnnotation.descriptionKey();
        return Strings.isNullOrEmpty(descriptionKey) ? serviceAnnotation.descriptionKey() : descriptionKey;
    }

    @Override
    public Class<?> validator() {
        return realmOrGlobalAnnotation.validator();
    }

    @Override
    public boolean hiddenFromConfigUi() {
        return realmOrGlobalAnnotation.hiddenFromConfigUi();
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        // Reports Config, so the merged object passes for a Config annotation.
        return Config.class;
    }
}
