package org.braledex.openam.services.baseurl;

/**
 * Gives the provider of the server's public root URL for a realm.
 */
public class BaseURLProviderFactory {

    private static final BaseURLProvider REQUEST_BASED = new BaseURLProvider();

    /**
     * The provider for a realm. Every realm takes the root URL from the request.
     *
     * @param realm the realm
     * @return the provider
     */
    public BaseURLProvider get(String realm) {
        return REQUEST_BASED;
    }
}
