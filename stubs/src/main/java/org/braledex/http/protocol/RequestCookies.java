// Stand-in for the maker's HTTP framework: the cookies of a request, read from its Cookie header.
package org.braledex.http.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * The cookies of a request, read from its Cookie header ({@code name=value; name2=value2}).
 */
public final class RequestCookies {

    private final Headers headers;

    RequestCookies(Headers headers) {
        this.headers = headers;
    }

    /**
     * The cookies of a name, in the order the header lists them.
     *
     * @param name the cookies' name
     * @return the cookies, empty when there are none
     */
    public List<Cookie> get(String name) {
        List<Cookie> cookies = new ArrayList<>();
        String header = headers.getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] nameAndValue = pair.trim().split("=", 2);
                if (nameAndValue.length == 2 && nameAndValue[0].equals(name)) {
                    cookies.add(new Cookie(nameAndValue[1]));
                }
            }
        }
        return cookies;
    }
}
