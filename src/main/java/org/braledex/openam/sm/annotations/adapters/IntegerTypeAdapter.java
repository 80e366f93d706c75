/*
 * Converts between an int attribute and one stored decimal string, declared as a single number
 * value.
 */
package org.braledex.openam.sm.annotations.adapters;

import java.util.Collections;
import java.util.Set;

import org.braledex.openam.sm.annotations.model.AttributeSyntax;
import org.braledex.openam.sm.annotations.model.AttributeType;

/**
 * Adapts an int attribute.
 */
public class IntegerTypeAdapter implements TypeAdapter<Integer> {

    @Override
    public Integer fromConfig(Set<String> values) {
        // Only the first value is parsed; an empty set makes next() throw NoSuchElementException
        // and a value such as "ten" makes valueOf throw NumberFormatException.
        return Integer.valueOf(values.iterator().next());
    }

    @Override
    public Set<String> toConfig(Integer value) {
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
