package org.braledex.openam.sm.file;

import java.nio.file.Path;

import org.braledex.json.JsonValue;

/**
 * Replaces property expressions in what is read from a configuration file.
 */
public interface PropertySubstitution {

    /**
     * Substitutes the properties in a file's content.
     *
     * @param path the file
     * @param json its content
     * @return the content with its properties substituted
     */
    JsonValue substitute(Path path, JsonValue json);
}
