// Stand-in for the maker's JSON value library; Jackson does the JSON.
package org.braledex.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON value held as plain Java objects: maps, lists, strings, numbers, booleans or null.
 */
public class JsonValue {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Object object;

    /**
     * Wraps a value.
     *
     * @param object a map, list, string, number, boolean, null or another JsonValue
     */
    public JsonValue(Object object) {
        this.object = object instanceof JsonValue ? ((JsonValue) object).object : object;
    }

    /**
     * Parses JSON text.
     *
     * @param json the text
     * @return the value
     */
    public static JsonValue parse(String json) {
        try {
            return new JsonValue(MAPPER.readValue(json, Object.class));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Not JSON: " + e.getOriginalMessage(), e);
        }
    }

    public Object getObject() {
        return object;
    }

    public boolean isNull() {
        return object == null;
    }

    public boolean isNotNull() {
        return object != null;
    }

    /**
     * The member of an object, or the null value when there is none.
     *
     * @param key the member's name
     * @return the member
     */
    public JsonValue get(String key) {
        return new JsonValue(object instanceof Map ? ((Map<?, ?>) object).get(key) : null);
    }

    /**
     * Sets a member of an object.
     *
     * @param key the member's name
     * @param value its value
     * @return this value
     */
    @SuppressWarnings("unchecked")
    public JsonValue put(String key, Object value) {
        ((Map<String, Object>) object).put(key, value instanceof JsonValue ? ((JsonValue) value).object : value);
        return this;
    }

    public String asString() {
        return (String) object;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap() {
        return object == null ? null : new LinkedHashMap<>((Map<String, Object>) object);
    }

    @SuppressWarnings("unchecked")
    public List<Object> asList() {
        return (List<Object>) object;
    }

    /**
     * The value as JSON text.
     */
    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
