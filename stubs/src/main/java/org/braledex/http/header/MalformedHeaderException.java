// Stand-in for the maker's HTTP framework: a header value that can't be parsed.
package org.braledex.http.header;

/**
 * Thrown when a header's value can't be parsed.
 */
public class MalformedHeaderException extends Exception {

    public MalformedHeaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
