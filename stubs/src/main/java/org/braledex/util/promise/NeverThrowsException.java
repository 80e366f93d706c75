// Stand-in for the maker's promise library: the exception type of a promise that never fails.
package org.braledex.util.promise;

/**
 * The exception type of a promise that never fails; it is never made.
 */
public final class NeverThrowsException extends Exception {

    private NeverThrowsException() {
    }
}
