package org.braledex.openam.services.baseurl;

import java.net.URI;

import org.braledex.http.protocol.Request;
import org.braledex.openam.core.guice.ServletContextCache;

/**
 * Gives the server's public root URL.
 */
public class BaseURLProvider {

    /**
     * The root URL: the request's scheme, host and port, then the web application's context path,
     * such as {@code https://am.example.com:8443/am}.
     *
     * @param request the request
     * @return the root URL
     */
    public String getRootURL(Request request) {
        URI uri = request.getUri().asURI();
        String port = uri.getPort() == -1 ? "" : ":" + uri.getPort();
        String contextPath = ServletContextCache.getStoredContext().getContextPath();
        return uri.getScheme() + "://" + uri.getHost() + port + contextPath;
    }
}
