/*
 * A placeholder Session that holds only a fixed SessionID, and every other method throws an
 * UnsupportedOperationException built by one shared helper. SessionListeningBuilder puts an
 * instance in the QUOTA_EXHAUSTED event it publishes when the wrapped build fails. No real session
 * exists at that point, so any listener handling that event may read only the ID.
 */
package org.braledex.openam.session.listeners;

import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.TokenRestriction;
import com.iplanet.dpro.session.monitoring.SessionMonitorType;
import com.iplanet.dpro.session.service.SessionState;
import com.iplanet.dpro.session.service.SessionType;
import com.iplanet.dpro.session.share.SessionInfo;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.braledex.openam.session.Session;

class NonExistentSession implements Session {

    //used for null objects; getID is the only supported call
    private static final SessionID sessionID = new SessionID("NO_SESSION");

    /**
     * Each method other than getID ends in an exception, so code that reads the state, properties
     * or timing of an event's session must first rule out this placeholder.
     */
    @Override
    public SessionState getState() {
        throw unsupported();
    }

    @Override
    public String getPropertyWithoutValidation(String name) {
        throw unsupported();
    }

    @Override
    public boolean isRestricted() {
        throw unsupported();
    }

    @Override
    public TokenRestriction getRestriction() {
        throw unsupported();
    }

    @Override
    public SessionID getID() {
        return sessionID;
    }

    @Override
    public SessionType getType() {
        throw unsupported();
    }

    @Override
    public SessionMonitorType getSessionMonitorType() {
        throw unsupported();
    }

    @Override
    public String getClientID() {
        throw unsupported();
    }

    @Override
    public String getClientDomain() {
        throw unsupported();
    }

    @Override
    public String getProperty(String name) {
        throw unsupported();
    }

    @Override
    public Map<String, String> getProperties() {
        throw unsupported();
    }

    @Override
    public boolean isTimedOut() {
        throw unsupported();
    }

    @Override
    public long getMaxSessionTime() {
        throw unsupported();
    }

    @Override
    public long getMaxIdleTime() {
        throw unsupported();
    }

    @Override
    public long getMaxCachingTime() {
        throw unsupported();
    }

    @Override
    public long getIdleTime(TimeUnit timeUnit) {
        throw unsupported();
    }

    @Override
    public long getTimeLeft(TimeUnit timeUnit) {
        throw unsupported();
    }

    @Override
    public long getCreationTime() {
        throw unsupported();
    }

    @Override
    public SessionInfo toSessionInfo() {
        throw unsupported();
    }

    @Override
    public String getUUID() {
        throw unsupported();
    }

    @Override
    public Set<String> getPLLNotificationURLs() {
        throw unsupported();
    }

    /**
     * Declares SessionException but throws only the unchecked UnsupportedOperationException, like
     * the methods without a throws clause.
     */
    @Override
    public Set<Session> getRestrictedViews() throws SessionException {
        throw unsupported();
    }

    @Override
    public String getETag() throws SessionException {
        throw unsupported();
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw unsupported(). That
     * lets methods with a non-void return type compile with no return statement. A new exception
     * is built on each call, so each stack trace points at the method actually called.
     */
    private UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("This is an empty session. Only getID can be called on this " +
                "session implementation");
    }
}
