// Stand-in for the maker's HTTP framework: a filter in a request chain.
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Sees a request on its way to the handler and may change it or answer it itself.
 */
public interface Filter {

    /**
     * Filters a request.
     *
     * @param context the context of the request
     * @param request the request
     * @param next the handler that the request goes on to
     * @return the response
     */
    Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next);
}
