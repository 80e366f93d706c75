/*
 * Passes a multi-valued string attribute through unchanged in both directions, declared in the
 * schema as a list of strings.
 */
package org.braledex.openam.sm.annotations.adapters;

import java.util.Set;

import org.braledex.openam.sm.annotations.model.AttributeSyntax;
import org.braledex.openam.sm.annotations.model.AttributeType;

/**
 * Adapts a {@code Set<String>} attribute: its values as they are stored.
 */
public class StringSetTypeAdapter implements TypeAdapter<Set<String>> {

    @Override
    public Set<String> fromConfig(Set<String> values) {
        // The given set itself is returned, so a change to the result is a change to the caller's
        // set.
        return values;
    }

    @Override
    public Set<String> toConfig(Set<String> value) {
        return value;
    }

    @Override
    public AttributeType getType() {
        return AttributeType.LIST;
    }

    @Override
    public AttributeSyntax getSyntax() {
        return AttributeSyntax.STRING;
    }
}
