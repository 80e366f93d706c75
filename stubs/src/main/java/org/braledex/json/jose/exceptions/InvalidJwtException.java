// Stand-in for the maker's JOSE library: a string that is no valid JWT.
package org.braledex.json.jose.exceptions;

/**
 * Thrown when a string is no valid JWT.
 */
public class InvalidJwtException extends RuntimeException {

    public InvalidJwtException(String message, Throwable cause) {
        super(message, cause);
    }
}
