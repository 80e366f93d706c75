// Stand-in for the maker's property substitution failure.
package org.braledex.config.resolvers;

/**
 * Thrown when a property expression can't be substituted.
 */
public class SubstitutionException extends Exception {

    public SubstitutionException(String message) {
        super(message);
    }
}
