// Stand-in for the maker's HTTP framework: an HTTP response.
package org.braledex.http.protocol;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * An HTTP response: its status and, for an error, its cause.
 */
public final class Response {

    private final Status status;
    private Exception cause;

    public Response(Status status) {
        this.status = status;
    }

    /**
     * A promise already holding a response.
     *
     * @param response the response
     * @return the promise
     */
    public static Promise<Response, NeverThrowsException> newResponsePromise(Response response) {
        return Promise.newResultPromise(response);
    }

    public Status getStatus() {
        return status;
    }

    public Response setCause(Exception cause) {
        this.cause = cause;
        return this;
    }
}
