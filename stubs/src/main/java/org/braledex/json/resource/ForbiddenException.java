// Stand-in for the maker's JSON resource framework: the error of a forbidden request.
package org.braledex.json.resource;

/**
 * Thrown when a request is refused.
 */
public class ForbiddenException extends Exception {

    public ForbiddenException(String message) {
        super(message);
    }
}
