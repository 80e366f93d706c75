// Stand-in for the server's sign-in/session service: sessions kept in memory, made only by the caller's own call.
package com.iplanet.sso;

import com.iplanet.dpro.session.TokenRestriction;
import com.sun.identity.session.util.RestrictedTokenContext;

import java.security.Principal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * Hands out the single sign-on tokens of the sessions it holds.
 */
@Singleton
public class SSOTokenManager {

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SSOToken adminToken = new Session(() -> "amAdmin", null);

    /**
     * The server's own token, with which it reads and writes its configuration.
     */
    public SSOToken getAdminToken() {
        return adminToken;
    }

    /**
     * Starts a session, as signing in would.
     *
     * @param principal the signed-in user
     * @param restriction the session's restriction, or null for none
     * @return the session's token id
     */
    public String createSession(Principal principal, TokenRestriction restriction) {
        String tokenId = UUID.randomUUID().toString();
        sessions.put(tokenId, new Session(principal, restriction));
        return tokenId;
    }

    /**
     * Gets the token of a session. A restricted session's restriction must be satisfied in the
     * current {@link RestrictedTokenContext}.
     *
     * @param tokenId the token id
     * @return the token
     * @throws SSOException when there is no such session or its restriction is not satisfied
     */
    public SSOToken retrieveValidTokenWithoutResettingIdleTime(String tokenId) throws SSOException {
        Session session = sessions.get(tokenId);
        if (session == null) {
            throw new SSOException("No session for token " + tokenId);
        }
        if (session.restriction != null && !session.restriction.isSatisfied(RestrictedTokenContext.getCurrent())) {
            throw new SSOException("The session's restriction is not satisfied");
        }
        return session;
    }

    private static final class Session implements SSOToken {

        private final Principal principal;
        private final TokenRestriction restriction;
        private final Map<String, String> properties = new ConcurrentHashMap<>();

        private Session(Principal principal, TokenRestriction restriction) {
            this.principal = principal;
            this.restriction = restriction;
        }

        @Override
        public Principal getPrincipal() {
            return principal;
        }

        @Override
        public String getProperty(String name) {
            return properties.get(name);
        }

        @Override
        public void setProperty(String name, String value) {
            properties.put(name, value);
        }

        @Override
        public boolean isTokenRestricted() {
            return restriction != null;
        }
    }
}
