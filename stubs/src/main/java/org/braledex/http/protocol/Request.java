// Stand-in for the maker's HTTP framework: an HTTP request.
package org.braledex.http.protocol;

import java.net.URISyntaxException;

import org.braledex.http.MutableUri;

/**
 * An HTTP request: its URI, headers, cookies and body.
 */
public final class Request {

    private final Headers headers = new Headers();
    private final RequestCookies cookies = new RequestCookies(headers);
    private MutableUri uri;
    private Entity entity = new Entity(null);

    public MutableUri getUri() {
        return uri;
    }

    /**
     * Sets the URI.
     *
     * @param uri the URI text
     * @return this request
     * @throws URISyntaxException when the text is no URI
     */
    public Request setUri(String uri) throws URISyntaxException {
        this.uri = MutableUri.uri(uri);
        return this;
    }

    public Headers getHeaders() {
        return headers;
    }

    /**
     * The cookies of the request's Cookie header.
     */
    public RequestCookies getCookies() {
        return cookies;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Replaces the body.
     *
     * @param entity a string, or a JSON value written as JSON text
     * @return this request
     */
    public Request setEntity(Object entity) {
        this.entity = new Entity(entity);
        return this;
    }
}
