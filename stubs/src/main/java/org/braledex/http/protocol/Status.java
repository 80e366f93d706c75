// Stand-in for the maker's HTTP framework: response statuses.
package org.braledex.http.protocol;

/**
 * The HTTP statuses the server's filters answer with.
 */
public enum Status {
    OK,
    BAD_REQUEST,
    FORBIDDEN,
    INTERNAL_SERVER_ERROR
}
