/*
 * Converts between a long attribute and one stored decimal string, declared as a single number
 * value.
 */
package org.braledex.openam.sm.annotations.adapters;

import java.util.Collections;
import java.util.Set;

import org.braledex.openam.sm.annotations.model.AttributeSyntax;
import org.braledex.openam.sm.annotations.model.AttributeType;

/**
 * Adapts a long attribute.
 */
public class LongTypeAdapter implements TypeAdapter<Long> {

    @Override
    public Long fromConfig(Set<String> values) {
        // Only the first value is parsed, so {"42"} gives 42L; an empty set makes next() throw
        // NoSuchElementException.
        return Long.valueOf(values.iterator().next());
    }

    @Override
    public Set<String> toConfig(Long value) {
        return Collections.singleton(value.toString());
    }

    @Override
    public AttributeType getType() {
        return AttributeType.SINGLE;
    }

    @Override
    public AttributeSyntax getSyntax() {
        return AttributeSyntax.NUMBER;
    }
}
