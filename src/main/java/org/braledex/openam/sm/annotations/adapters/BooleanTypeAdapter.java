/*
 * Converts between a boolean attribute and one stored string, declared in the schema as a single
 * boolean value.
 */
package org.braledex.openam.sm.annotations.adapters;

import java.util.Collections;
import java.util.Set;

import org.braledex.openam.sm.annotations.model.AttributeSyntax;
import org.braledex.openam.sm.annotations.model.AttributeType;

/**
 * Adapts a boolean attribute; no value reads as false.
 */
public class BooleanTypeAdapter implements TypeAdapter<Boolean> {

    @Override
    public Boolean fromConfig(Set<String> values) {
        // Emptiness is checked first so next() is never called on an empty set; then only the
        // first value is parsed, so {"TRUE"} gives true and {"yes"} gives false.
        return !values.isEmpty() && Boolean.parseBoolean(values.iterator().next());
    }

    @Override
    public Set<String> toConfig(Boolean value) {
        return Collections.singleton(value.toString());
    }

    @Override
    public AttributeType getType() {
        return AttributeType.SINGLE;
    }

    @Override
    public AttributeSyntax getSyntax() {
        return AttributeSyntax.BOOLEAN;
    }
}
