package com.sun.identity.common;

/**
 * The results of a search.
 *
 * @param <T> the type of a result
 */
public class SearchResults<T> {
}
