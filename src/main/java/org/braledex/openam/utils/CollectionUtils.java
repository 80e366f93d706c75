package org.braledex.openam.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * The first item of a collection, or null when it is null or empty.
     *
     * @param collection the collection
     * @param <T> the items' type
     * @return the item
     */
    public static <T> T getFirstItem(Collection<T> collection) {
        return isEmpty(collection) ? null : collection.iterator().next();
    }

    /**
     * A new mutable set of the given items.
     *
     * @param items the items
     * @param <T> their type
     * @return the set
     */
    @SafeVarargs
    public static <T> Set<T> asSet(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * Tells whether a collection is null or empty.
     *
     * @param collection the collection
     * @return true when it has no items
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
