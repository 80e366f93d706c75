/*
 * Decorates a SessionOperations delegate: every call is forwarded, and the calls that end, change
 * or time out a session also publish a SessionEvent to the broker. Events are published after the
 * delegate call returns, so a failed operation raises no event, with one exception. A
 * protected-property rejection in setExternalProperty publishes PROTECTED_PROPERTY before
 * rethrowing. getBuilder wraps builders in SessionListeningBuilder so creation and quota events go
 * to the same broker, while getMutator and all read-only calls pass through untouched. Instances
 * are built by Guice assisted injection, with only the delegate supplied by the caller.
 */
package org.braledex.openam.session.listeners;

import com.google.inject.assistedinject.Assisted;
import com.iplanet.dpro.session.ProtectedPropertySessionException;
import com.iplanet.dpro.session.SessionCategory;
import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.TokenRestriction;
import com.iplanet.dpro.session.monitoring.SessionMonitorType;
import com.iplanet.dpro.session.operations.SessionOperations;
import com.iplanet.dpro.session.service.SessionBuilder;
import com.iplanet.dpro.session.service.SessionEvent;
import com.iplanet.dpro.session.service.SessionEventBroker;
import com.iplanet.dpro.session.service.SessionServiceConfig;
import com.iplanet.dpro.session.share.SessionInfo;
import com.iplanet.sso.SSOToken;
import com.sun.identity.common.SearchResults;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.braledex.am.cts.continuous.watching.ContinuousListener;
import org.braledex.openam.dpro.session.PartialSession;
import org.braledex.openam.session.Session;
import org.braledex.openam.session.SessionEventType;
import org.braledex.openam.utils.CrestQuery;
import org.braledex.openam.utils.Time;

public class SessionListeningOperations implements SessionOperations {
    private final SessionOperations delegate;
    private final SessionEventBroker broker;
    /**
     * Decides, per property name, whether a successful set produces a PROPERTY_CHANGED event; a
     * name it rejects changes the session with no event.
     */
    private final SessionServiceConfig serviceConfig;

    /**
     * The delegate is the assisted argument supplied at creation time through the factory's create
     * method; the broker and the service config are injected.
     */
    @Inject
    public SessionListeningOperations(
            @Assisted SessionOperations delegate,
            SessionEventBroker broker,
            SessionServiceConfig serviceConfig) {
        this.delegate = delegate;
        this.broker = broker;
        this.serviceConfig = serviceConfig;
    }

    /**
     * Refresh and the other lookup, query and listener-registration methods in this class only
     * forward to the delegate and publish nothing.
     */
    @Override
    public SessionInfo refresh(Session session, boolean reset) throws SessionException {
        return delegate.refresh(session, reset);
    }

    @Override
    public Session destroy(Session requester, SessionID sessionToDestroy) throws SessionException {
        /*
        Note that destroy may not return a Session object.
         */
        Session destroyedSession = delegate.destroy(requester, sessionToDestroy);
        // A null result means there is no session object to report, so no DESTROY event is
        // published and null is returned as is.
        if (destroyedSession != null) {
            broker.onEvent(new SessionEvent(destroyedSession, SessionEventType.DESTROY, Time.currentTimeMillis()));
        }
        return destroyedSession;
    }

    @Override
    public void setProperty(Session session, String name, String value) throws SessionException {
        delegate.setProperty(session, name, value);
        // Checked only after the delegate's set returned, so a failed set publishes nothing.
        if (serviceConfig.isSendPropertyNotification(name)) {
            broker.onEvent(new SessionEvent(session, SessionEventType.PROPERTY_CHANGED,
                    Time.currentTimeMillis()));
        }
    }

    @Override
    public void addSessionListener(Session session, String url) throws SessionException {
        delegate.addSessionListener(session, url);
    }

    @Override
    public boolean checkSessionExists(SessionID sessionId) throws SessionException {
        return delegate.checkSessionExists(sessionId);
    }

    @Override
    public String getRestrictedTokenId(SessionID masterSessionId, TokenRestriction restriction)
            throws SessionException {
        return delegate.getRestrictedTokenId(masterSessionId, restriction);
    }

    @Override
    public String deferenceRestrictedID(Session session, SessionID restrictedID) throws SessionException {
        return delegate.deferenceRestrictedID(session, restrictedID);
    }

    @Override
    public void setExternalProperty(SSOToken clientToken, SessionID sessionId, String name, String value)
            throws SessionException {
        try {
            delegate.setExternalProperty(clientToken, sessionId, name, value);
            if (serviceConfig.isSendPropertyNotification(name)) {
                // Only the session ID is given here, so the session for the event is looked up
                // through the delegate after the property was set.
                broker.onEvent(new SessionEvent(delegate.resolveSession(sessionId),
                        SessionEventType.PROPERTY_CHANGED, Time.currentTimeMillis()));
            }
        } catch (ProtectedPropertySessionException ppse) {
            // Publishes before rethrowing so listeners learn of the rejected write while the
            // caller still gets ppse; if this lookup itself throws, that exception propagates in
            // place of ppse.
            broker.onEvent(new SessionEvent(delegate.resolveSession(sessionId),
                    SessionEventType.PROTECTED_PROPERTY, Time.currentTimeMillis()));
            throw ppse;
        }
    }

    @Override
    public Session logout(Session session) throws SessionException {
        // The event carries the session returned by the delegate, not the argument, and is
        // published without a null check.
        Session sessionSnapshot = delegate.logout(session);
        broker.onEvent(new SessionEvent(sessionSnapshot, SessionEventType.LOGOUT, Time.currentTimeMillis()));
        return sessionSnapshot;
    }

    @Override
    public Session upgradeLogout(Session session) throws SessionException {
        Session sessionSnapshot = delegate.upgradeLogout(session);
        broker.onEvent(new SessionEvent(sessionSnapshot, SessionEventType.UPGRADE, Time.currentTimeMillis()));
        return sessionSnapshot;
    }

    @Override
    public Session resolveSession(SessionID sessionID) throws SessionException {
        return delegate.resolveSession(sessionID);
    }

    @Override
    public void validate(Session session) throws SessionException {
        delegate.validate(session);
    }

    @Override
    public SearchResults<SessionInfo> getValidSessions(Session session, String pattern)
            throws SessionException {
        return delegate.getValidSessions(session, pattern);
    }

    @Override
    public Collection<PartialSession> getMatchingSessions(CrestQuery crestQuery) throws SessionException {
        return delegate.getMatchingSessions(crestQuery);
    }

    @Override
    public <T extends ContinuousListener> void notifyListenerFor(SessionID sessionId, T listener)
            throws SessionException {
        delegate.notifyListenerFor(sessionId, listener);
    }

    @Override
    public SessionBuilder getBuilder(String realmDn) {
        // Wrapped so sessions built through this builder publish SESSION_CREATION or
        // QUOTA_EXHAUSTED events.
        return new SessionListeningBuilder(delegate.getBuilder(realmDn), broker);
    }

    @Override
    public SessionBuilder getMutator(SessionID sessionId) throws SessionException {
        // Not wrapped, so building through the returned mutator publishes no events here.
        return delegate.getMutator(sessionId);
    }

    @Override
    public boolean isApplicable(SessionID sessionID) {
        return delegate.isApplicable(sessionID);
    }

    @Override
    public boolean isApplicable(SessionCategory sessionCategory) {
        return delegate.isApplicable(sessionCategory);
    }

    @Override
    public SessionCategory getSupportedSessionCategory() {
        return delegate.getSupportedSessionCategory();
    }

    @Override
    public SessionMonitorType getSessionMonitorType(String realmDn) {
        return delegate.getSessionMonitorType(realmDn);
    }

    @Override
    public SessionMonitorType getSessionMonitorType(SessionID sessionID) {
        return delegate.getSessionMonitorType(sessionID);
    }

    @Override
    public void whitelist(Session session, String oldStateReference, String newStateReference)
            throws SessionException {
        // Whitelist updates forward unchanged and publish no event.
        delegate.whitelist(session, oldStateReference, newStateReference);
    }

    @Override
    public boolean isValidInWhitelist(Session session, String stateReference) throws SessionException {
        return delegate.isValidInWhitelist(session, stateReference);
    }

    /**
     * Publishes MAX_TIMEOUT or IDLE_TIMEOUT for the session the delegate times out. The type comes
     * from the session's remaining time: with 0 or -250 ms left it is MAX_TIMEOUT, and with 60000
     * ms left it is IDLE_TIMEOUT.
     */
    @Override
    public Session timeout(Session session) throws SessionException {
        /*
         * ensure that we get the timeout type right by checking whether the session is past its max time or not.
         */
        final SessionEventType timeoutEventType = session.getTimeLeft(TimeUnit.MILLISECONDS) <= 0
                ? SessionEventType.MAX_TIMEOUT
                : SessionEventType.IDLE_TIMEOUT;

        // The type was read from the argument before this call, so whatever the delegate does to
        // the session cannot change which type is chosen.
        Session sessionSnapshot = delegate.timeout(session);
        // The timestamp is taken after the delegate finishes, like the other events, which are
        // also stamped at publish time.
        long time = Time.currentTimeMillis();
        broker.onEvent(new SessionEvent(sessionSnapshot, timeoutEventType, time));
        return sessionSnapshot;
    }
}
