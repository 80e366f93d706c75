// Stand-in for the maker's JSON resource framework: the error of a bad request.
package org.braledex.json.resource;

/**
 * Thrown when a request is malformed or invalid.
 */
public class BadRequestException extends Exception {

    public BadRequestException(String message) {
        super(message);
    }
}
