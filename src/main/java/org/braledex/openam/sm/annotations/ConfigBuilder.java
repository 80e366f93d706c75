package org.braledex.openam.sm.annotations;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Turns an instance of an annotated configuration interface back into the values to store.
 */
public class ConfigBuilder {

    /**
     * The values of the instance's attributes, by attribute name.
     */
    public Map<String, Set<String>> build(Object value, AnnotatedConfig config) {
        Map<String, Set<String>> attributes = new LinkedHashMap<>();
        for (AnnotatedAttribute attribute : config.getAttributes()) {
            try {
                Object attributeValue = config.getType().getMethod(attribute.attributeName).invoke(value);
                attributes.put(attribute.attributeName, attribute.typeAdapter.toConfig(attributeValue));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot read " + attribute.attributeName + " of " + value, e);
            }
        }
        return attributes;
    }
}
