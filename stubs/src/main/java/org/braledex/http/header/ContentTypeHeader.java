// Stand-in for the maker's HTTP framework: the Content-Type header.
package org.braledex.http.header;

import java.util.List;

import org.braledex.http.protocol.Header;

/**
 * The Content-Type header: a media type, optionally followed by parameters such as charset.
 */
public final class ContentTypeHeader extends Header {

    /** The header's name. */
    public static final String NAME = "Content-Type";

    private final String type;
    private final String value;

    private ContentTypeHeader(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Parses a header value.
     *
     * @param value the value, such as {@code application/json; charset=UTF-8}
     * @return the header
     * @throws IllegalArgumentException when the value holds no media type
     */
    public static ContentTypeHeader valueOf(String value) {
        String type = value.split(";", 2)[0].trim();
        if (!type.matches("[^/\\s]+/[^/\\s]+")) {
            throw new IllegalArgumentException("Not a media type: " + value);
        }
        return new ContentTypeHeader(type, value);
    }

    /**
     * The media type without its parameters, such as {@code application/json}.
     */
    public String getType() {
        return type;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<String> getValues() {
        return List.of(value);
    }
}
