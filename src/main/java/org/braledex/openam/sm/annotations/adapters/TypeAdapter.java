package org.braledex.openam.sm.annotations.adapters;

import java.util.Optional;
import java.util.Set;

import org.braledex.openam.sm.annotations.model.AttributeSyntax;
import org.braledex.openam.sm.annotations.model.AttributeType;
import org.braledex.openam.sm.annotations.model.UiType;

/**
 * Converts the Java value of an attribute to and from its stored values, and describes its type in the
 * service XML.
 *
 * @param <T> the Java type of the attribute
 */
public interface TypeAdapter<T> {

    /** The Java value of an attribute's stored values. */
    T fromConfig(Set<String> values);

    /** The values to store for a Java value. */
    Set<String> toConfig(T value);

    AttributeType getType();

    AttributeSyntax getSyntax();

    default Optional<UiType> getUiType() {
        return Optional.empty();
    }

    /** Adds what the type needs to the attribute's schema. */
    default void augmentAttributeSchema(AttributeSchemaBuilder builder) {
    }
}
