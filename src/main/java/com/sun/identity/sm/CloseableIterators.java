/*
 * Adapts a plain Iterator to CloseableIterator, so it can be returned where a closeable result is
 * required, such as SMSObject.search.
 */
package com.sun.identity.sm;

import java.util.Iterator;

/**
 * Makes closeable iterators.
 */
public final class CloseableIterators {

    private CloseableIterators() {
    }

    /**
     * Wraps an iterator that holds nothing to release.
     */
    public static <T> CloseableIterator<T> wrap(Iterator<T> iterator) {
        // hasNext and next pass straight through, and close does nothing; remove keeps Iterator's
        // default, which throws UnsupportedOperationException.
        return new CloseableIterator<>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public T next() {
                return iterator.next();
            }

            @Override
            public void close() {
            }
        };
    }
}
