package org.braledex.openam.annotations.sm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a service, or a part or sub-configuration of one, by an annotated interface whose methods carry
 * {@link Attribute}. Empty texts of a service's part are taken from the service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Config {

    String name() default "";

    String version() default "";

    /** The name of the configuration over REST. */
    String resourceName() default "";

    /** Whether many named instances of this configuration can exist. */
    boolean collection() default false;

    /** Whether a collection keeps its attributes in an inner "instance" sub-schema. */
    boolean container() default false;

    Scope scope();

    /** The resource bundle holding the i18n keys. */
    String i18nFile() default "";

    String descriptionKey() default "";

    /** The class that validates the whole configuration; {@code void.class} for none. */
    Class<?> validator() default void.class;

    boolean hiddenFromConfigUi() default false;

    /**
     * Where a configuration lives.
     */
    enum Scope {
        GLOBAL,
        REALM,
        IDENTITY,
        /** A service made of the realm and global parts that its nested {@code @Config} interfaces describe. */
        SERVICE
    }
}
