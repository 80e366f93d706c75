package com.iplanet.sso;

import java.security.Principal;

/**
 * A signed-in user's single sign-on token.
 */
public interface SSOToken {

    Principal getPrincipal() throws SSOException;

    String getProperty(String name) throws SSOException;

    void setProperty(String name, String value) throws SSOException;

    /**
     * Tells whether the token is bound by a restriction, such as a proof-of-possession key.
     */
    boolean isTokenRestricted() throws SSOException;
}
