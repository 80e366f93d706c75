// Stand-in for the maker's object utilities.
package org.braledex.util;

/**
 * Object utilities.
 */
public final class Objects {

    private Objects() {
    }

    /**
     * Compares two values in their natural order.
     *
     * @param first the first value
     * @param second the second value
     * @param <T> their type
     * @return below, at or above zero as the first value is less than, equal to or greater than the second
     */
    public static <T extends Comparable<? super T>> int compareValues(T first, T second) {
        return first.compareTo(second);
    }
}
