// Stand-in for the maker's promise library: a result that the filters here hand back at once.
package org.braledex.util.promise;

/**
 * The result of an asynchronous call; here it is always already there.
 *
 * @param <V> the result's type
 * @param <E> the type of the exception the call may fail with
 */
public final class Promise<V, E extends Exception> {

    private final V result;

    private Promise(V result) {
        this.result = result;
    }

    public static <V, E extends Exception> Promise<V, E> newResultPromise(V result) {
        return new Promise<>(result);
    }

    public V get() {
        return result;
    }
}
