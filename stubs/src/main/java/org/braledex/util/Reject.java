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

    /**
     * Throws IllegalArgumentException with the message when the condition does not hold.
     *
     * @param condition the condition
     * @param message the message
     */
    public static void ifFalse(boolean condition, String message) {
        ifTrue(!condition, message);
    }

    /**
     * Returns a value, or throws NullPointerException when it is null.
     *
     * @param value the value
     * @param <T> its type
     * @return the value
     */
    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
