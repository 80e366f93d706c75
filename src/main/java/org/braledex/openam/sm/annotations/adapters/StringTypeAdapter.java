/*
 * Maps a String attribute to at most one stored value, declared as a single string.
 */
package org.braledex.openam.sm.annotations.adapters;

import java.util.Collections;
import java.util.Set;

import org.braledex.openam.sm.annotations.model.AttributeSyntax;
import org.braledex.openam.sm.annotations.model.AttributeType;

/**
 * Adapts a String attribute: one value, none for null.
 */
public class StringTypeAdapter implements TypeAdapter<String> {

    @Override
    public String fromConfig(Set<String> values) {
        // With several stored values, only the first one the set's iterator yields is kept.
        return values.isEmpty() ? null : values.iterator().next();
    }

    @Override
    public Set<String> toConfig(String value) {
        // Null maps to an empty set rather than to a set holding null, so fromConfig of the result
        // gives null back.
        return value == null ? Collections.emptySet() : Collections.singleton(value);
    }

    @Override
    public AttributeType getType() {
        return AttributeType.SINGLE;
    }

    @Override
    public AttributeSyntax getSyntax() {
        return AttributeSyntax.STRING;
    }
}
