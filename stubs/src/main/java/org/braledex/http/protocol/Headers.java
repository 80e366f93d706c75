// Stand-in for the maker's HTTP framework: a message's headers.
package org.braledex.http.protocol;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.braledex.http.header.MalformedHeaderException;

/**
 * A message's headers. Names are not case sensitive.
 */
public final class Headers {

    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * The first value of a header, or null.
     *
     * @param name the header's name
     * @return the value
     */
    public String getFirst(String name) {
        List<String> values = headers.get(name);
        return values == null ? null : values.get(0);
    }

    /**
     * Reads a typed header.
     *
     * @param type the header's class
     * @param <H> the header's class
     * @return the header, or null when the message has none
     * @throws MalformedHeaderException when the value can't be parsed
     */
    public <H extends Header> H get(Class<H> type) throws MalformedHeaderException {
        try {
            String value = getFirst((String) type.getField("NAME").get(null));
            return value == null ? null : type.cast(type.getMethod("valueOf", String.class).invoke(null, value));
        } catch (InvocationTargetException e) {
            throw new MalformedHeaderException("Malformed " + type.getSimpleName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not a typed header: " + type, e);
        }
    }

    /**
     * Replaces a header with one value.
     *
     * @param name the header's name
     * @param value the value, written as a string
     * @return these headers
     */
    public Headers put(String name, Object value) {
        headers.put(name, List.of(String.valueOf(value)));
        return this;
    }

    /**
     * Replaces a header with a typed one.
     *
     * @param header the header
     * @return these headers
     */
    public Headers put(Header header) {
        headers.put(header.getName(), header.getValues());
        return this;
    }
}
