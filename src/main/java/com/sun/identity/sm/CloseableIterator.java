package com.sun.identity.sm;

import java.util.Iterator;

/**
 * An iterator over search results that releases what it holds when closed.
 *
 * @param <T> the type of a result
 */
public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {

    @Override
    void close();
}
