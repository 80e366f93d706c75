// Stand-in for the maker's argument checks.
package org.braledex.util;

/**
 * Argument checks.
 */
public final class Reject {

    private Reject() {
    }

    /**
     * Throws IllegalArgumentException with the message when the condition holds.
     *
     * @param condition the condition
     * @param message the message
     */
    public static void ifTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
