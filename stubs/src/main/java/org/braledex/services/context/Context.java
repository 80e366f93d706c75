// Stand-in for the maker's request context; the filters here only hand it on.
package org.braledex.services.context;

/**
 * The context a request is handled in.
 */
public interface Context {
}
