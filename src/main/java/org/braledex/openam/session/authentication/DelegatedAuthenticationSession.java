/*
 * Wraps a session owned by another operations implementation and presents it as an authentication
 * session. Times, properties, client data, UUID and ID are read from the wrapped session. getState
 * always reports INVALID, there are no PLL notification URLs, and SessionInfo and restriction
 * calls are unsupported. The monitor type is remapped to its authentication counterpart.
 * DelegatedAuthenticationOperations casts sessions to this type and calls getDelegate to forward
 * writes and lifecycle calls.
 */
package org.braledex.openam.session.authentication;

import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.TokenRestriction;
import com.iplanet.dpro.session.monitoring.SessionMonitorType;
import com.iplanet.dpro.session.service.SessionState;
import com.iplanet.dpro.session.service.SessionType;
import com.iplanet.dpro.session.share.SessionInfo;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.braledex.openam.session.Session;

class DelegatedAuthenticationSession implements Session {
    /**
     * The constructor does not check this field for null. The getters that go through
     * getDelegatedSession turn null into a SessionException.
     */
    private final Session delegatedSession;

    DelegatedAuthenticationSession(Session delegatedSession) {
        this.delegatedSession = delegatedSession;
    }

    /**
     * Used by DelegatedAuthenticationOperations to reach the wrapped session for setProperty,
     * logout and whitelist calls.
     */
    Session getDelegate() {
        return delegatedSession;
    }

    @Override
    public SessionInfo toSessionInfo() throws SessionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRestricted() throws SessionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public TokenRestriction getRestriction() throws SessionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPropertyWithoutValidation(String name) {
        // Unlike most getters below, this method and getID read the field directly and skip
        // verify().
        return delegatedSession.getPropertyWithoutValidation(name);
    }

    @Override
    public SessionID getID() {
        return delegatedSession.getID();
    }

    @Override
    public SessionType getType() throws SessionException {
        return getDelegatedSession().getType();
    }

    @Override
    public SessionMonitorType getSessionMonitorType() {
        // Client-based maps to AUTHENTICATION_CLIENT_BASED and CTS-based maps to
        // AUTHENTICATION_CTS_BASED. Any other value falls through to AUTHENTICATION_IN_MEMORY.
        switch (delegatedSession.getSessionMonitorType()) {
            case CLIENT_BASED: return SessionMonitorType.AUTHENTICATION_CLIENT_BASED;
            case CTS_BASED: return SessionMonitorType.AUTHENTICATION_CTS_BASED;
        }

        return SessionMonitorType.AUTHENTICATION_IN_MEMORY;
    }

    @Override
    public String getClientID() throws SessionException {
        return getDelegatedSession().getClientID();
    }

    @Override
    public String getClientDomain() throws SessionException {
        return getDelegatedSession().getClientDomain();
    }

    @Override
    public String getProperty(String name) throws SessionException {
        return getDelegatedSession().getProperty(name);
    }

    @Override
    public Map<String, String> getProperties() throws SessionException {
        return getDelegatedSession().getProperties();
    }

    @Override
    public boolean isTimedOut() throws SessionException {
        return getDelegatedSession().isTimedOut();
    }

    @Override
    public long getMaxSessionTime() throws SessionException {
        return getDelegatedSession().getMaxSessionTime();
    }

    @Override
    public long getMaxIdleTime() throws SessionException {
        return getDelegatedSession().getMaxIdleTime();
    }

    @Override
    public long getMaxCachingTime() throws SessionException {
        return getDelegatedSession().getMaxCachingTime();
    }

    @Override
    public long getIdleTime(TimeUnit timeUnit) throws SessionException {
        return getDelegatedSession().getIdleTime(timeUnit);
    }

    @Override
    public long getTimeLeft(TimeUnit timeUnit) throws SessionException {
        return getDelegatedSession().getTimeLeft(timeUnit);
    }

    @Override
    public long getCreationTime() throws SessionException {
        return getDelegatedSession().getCreationTime();
    }

    @Override
    public String getUUID() throws SessionException {
        return getDelegatedSession().getUUID();
    }

    @Override
    public Set<String> getPLLNotificationURLs() throws SessionException {
        // No PLL notification URLs are ever reported, whatever the wrapped session holds.
        return Collections.emptySet();
    }

    @Override
    public SessionState getState() throws SessionException {
        // Always reports INVALID, whatever the wrapped session's state.
        return SessionState.INVALID;
    }

    private void verify() throws SessionException {
        // A null wrapped session becomes a SessionException rather than a NullPointerException in
        // the getters.
        if (delegatedSession == null) {
            throw new SessionException("Delegated not yet initialized.");
        }
    }

    /**
     * Every getter that declares SessionException reads the wrapped session through this method,
     * so each one runs the null check first.
     */
    private Session getDelegatedSession() throws SessionException {
        verify();
        return delegatedSession;
    }
}
