/*
 * Wraps another SessionBuilder and passes every setter, getter and quota call straight to it,
 * adding event publishing only in build(). A successful build publishes SESSION_CREATION with the
 * new session. A SessionQuotaExhaustedException publishes QUOTA_EXHAUSTED with a
 * NonExistentSession placeholder and is then rethrown. SessionListeningOperations.getBuilder
 * creates these wrappers, and withSessionCategory rewraps so derived builders keep publishing to
 * the same broker.
 */
package org.braledex.openam.session.listeners;

import com.iplanet.dpro.session.SessionCategory;
import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.service.SessionBuilder;
import com.iplanet.dpro.session.service.SessionEvent;
import com.iplanet.dpro.session.service.SessionEventBroker;
import com.iplanet.dpro.session.service.SessionType;

import java.util.Map;

import org.braledex.openam.dpro.session.SessionQuotaExhaustedException;
import org.braledex.openam.session.Session;
import org.braledex.openam.session.SessionEventType;
import org.braledex.openam.utils.Time;

public class SessionListeningBuilder implements SessionBuilder {

    /**
     * Holds all builder state; this wrapper keeps none of its own, so setter order and validation
     * are whatever the wrapped builder applies.
     */
    private final SessionBuilder sessionBuilder;
    private final SessionEventBroker broker;

    public SessionListeningBuilder(SessionBuilder sessionBuilder, SessionEventBroker broker) {
        this.sessionBuilder = sessionBuilder;
        this.broker = broker;
    }

    @Override
    public void setType(SessionType type) {
        sessionBuilder.setType(type);
    }

    @Override
    public void setMaxSessionTime(long maxSessionTime) {
        sessionBuilder.setMaxSessionTime(maxSessionTime);
    }

    @Override
    public void setMaxIdleTime(long maxIdleTime) {
        sessionBuilder.setMaxIdleTime(maxIdleTime);
    }

    @Override
    public void setMaxCachingTime(long maxCachingTime) {
        sessionBuilder.setMaxCachingTime(maxCachingTime);
    }

    @Override
    public void setClientID(String clientID) {
        sessionBuilder.setClientID(clientID);
    }

    @Override
    public void setClientDomain(String clientDomain) {
        sessionBuilder.setClientDomain(clientDomain);
    }

    @Override
    public void setProperty(String key, String value) {
        sessionBuilder.setProperty(key, value);
    }

    @Override
    public void setProperties(Map<String, String> properties) {
        sessionBuilder.setProperties(properties);
    }

    @Override
    public Map<String, String> getSessionProperties() {
        return sessionBuilder.getSessionProperties();
    }

    @Override
    public void enforceSessionQuota(String userDN) {
        sessionBuilder.enforceSessionQuota(userDN);
    }

    @Override
    public Session build() throws SessionException {
        Session session;
        try {
            session = sessionBuilder.build();
        } catch (SessionQuotaExhaustedException sqee) {
            // No session was built, so the event carries a placeholder whose only usable method is
            // getID.
            broker.onEvent(new SessionEvent(new NonExistentSession(), SessionEventType.QUOTA_EXHAUSTED,
                    Time.currentTimeMillis()));
            // Rethrown after notifying so callers still see the quota failure; any other
            // SessionException from build passes through with no event.
            throw sqee;
        }
        // Reached only when the wrapped build returned, so listeners never get a creation event
        // for a failed build.
        broker.onEvent(new SessionEvent(session, SessionEventType.SESSION_CREATION, Time.currentTimeMillis()));
        return session;
    }

    @Override
    public SessionBuilder withSessionCategory(SessionCategory sessionCategory) {
        // Wraps the builder returned for the category rather than returning it directly, since
        // sessions built through an unwrapped builder would publish no events.
        return new SessionListeningBuilder(sessionBuilder.withSessionCategory(sessionCategory), broker);
    }
}
