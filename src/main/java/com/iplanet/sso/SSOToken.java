package com.iplanet.sso;

/**
 * A signed-in user's single sign-on token.
 */
public interface SSOToken {
}
