// Stand-in for the maker's HTTP framework: a URI whose parts can be replaced; java.net.URI does the work.
package org.braledex.http;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A URI whose query and fragment can be replaced. Parts are read and set encoded (raw); two are equal when their
 * URIs are equal.
 */
public final class MutableUri {

    private URI uri;

    private MutableUri(URI uri) {
        this.uri = uri;
    }

    /**
     * Parses a URI.
     *
     * @param uri the URI text
     * @return the URI
     * @throws URISyntaxException when the text is no URI
     */
    public static MutableUri uri(String uri) throws URISyntaxException {
        return new MutableUri(new URI(uri));
    }

    public URI asURI() {
        return uri;
    }

    public String getPath() {
        return uri.getRawPath();
    }

    public String getQuery() {
        return uri.getRawQuery();
    }

    public String getFragment() {
        return uri.getRawFragment();
    }

    public void setQuery(String query) throws URISyntaxException {
        replace(query, uri.getRawFragment());
    }

    public void setFragment(String fragment) throws URISyntaxException {
        replace(uri.getRawQuery(), fragment);
    }

    private void replace(String query, String fragment) throws URISyntaxException {
        uri = new URI(uri.toString().split("[?#]", 2)[0] + (query == null ? "" : "?" + query)
                + (fragment == null ? "" : "#" + fragment));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableUri && uri.equals(((MutableUri) other).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
