// Stand-in for the maker's HTTP framework: a message's body.
package org.braledex.http.protocol;

import org.braledex.json.JsonValue;

/**
 * A message's body, held as text.
 */
public final class Entity {

    private final String string;

    /**
     * Makes a body from a string, or from a JSON value (maps, lists and so on) written as JSON text.
     */
    Entity(Object value) {
        this.string = value == null || value instanceof String ? (String) value : new JsonValue(value).toString();
    }

    public String getString() {
        return string;
    }
}
