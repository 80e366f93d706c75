package org.braledex.openam.auth.node.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A step of an authentication tree. Each node type carries {@link Metadata}.
 */
public interface Node {

    /**
     * Describes a node type's configuration.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface Metadata {

        /** The annotated interface of the node's configuration. */
        Class<?> configClass();

        /** The class that validates the node's configuration; {@code void.class} for none. */
        Class<?> configValidator() default void.class;
    }
}
