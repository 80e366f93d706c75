package com.sun.identity.shared.datastruct;

import java.util.Map;
import java.util.Set;

/**
 * Reads values from attribute maps.
 */
public final class CollectionHelper {

    private CollectionHelper() {
    }

    /**
     * The first value of an attribute.
     *
     * @throws ValueNotFoundException when the attribute has no value
     */
    public static String getMapAttrThrows(Map<String, Set<String>> attributes, String name)
            throws ValueNotFoundException {
        Set<String> values = attributes.get(name);
        if (values == null || values.isEmpty()) {
            throw new ValueNotFoundException("No value for " + name);
        }
        return values.iterator().next();
    }
}
