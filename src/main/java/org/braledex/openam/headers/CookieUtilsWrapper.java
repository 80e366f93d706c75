package org.braledex.openam.headers;

import com.iplanet.am.util.SystemProperties;

/**
 * Gives the names of the server's cookies.
 */
public class CookieUtilsWrapper {

    /** The setting holding the session cookie's name. */
    public static final String COOKIE_NAME = "com.iplanet.am.cookie.name";
    private static final String DEFAULT_COOKIE_NAME = "amSession";

    /**
     * The name of the session cookie, which a request may also send as a header of that name.
     *
     * @return the name
     */
    public String getAmCookieName() {
        return SystemProperties.get(COOKIE_NAME, DEFAULT_COOKIE_NAME);
    }
}
