// Stand-in for the maker's HTTP framework: a cookie a request carries.
package org.braledex.http.protocol;

/**
 * A cookie's value.
 */
public final class Cookie {

    private final String value;

    public Cookie(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
