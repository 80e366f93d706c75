package com.iplanet.dpro.session.operations;

import com.iplanet.dpro.session.SessionCategory;
import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.TokenRestriction;
import com.iplanet.dpro.session.monitoring.SessionMonitorType;
import com.iplanet.dpro.session.service.SessionBuilder;
import com.iplanet.dpro.session.share.SessionInfo;
import com.iplanet.sso.SSOToken;
import com.sun.identity.common.SearchResults;

import java.util.Collection;

import org.braledex.am.cts.continuous.watching.ContinuousListener;
import org.braledex.openam.dpro.session.PartialSession;
import org.braledex.openam.session.Session;
import org.braledex.openam.utils.CrestQuery;

/**
 * The operations the server performs on sessions.
 */
public interface SessionOperations {

    SessionInfo refresh(Session session, boolean reset) throws SessionException;

    /**
     * Destroys a session.
     *
     * @param requester the session asking for it
     * @param sessionToDestroy the session to destroy
     * @return the destroyed session, or null when there is none to return
     * @throws SessionException when the session can't be destroyed
     */
    Session destroy(Session requester, SessionID sessionToDestroy) throws SessionException;

    void setProperty(Session session, String name, String value) throws SessionException;

    void addSessionListener(Session session, String url) throws SessionException;

    boolean checkSessionExists(SessionID sessionId) throws SessionException;

    String getRestrictedTokenId(SessionID masterSessionId, TokenRestriction restriction) throws SessionException;

    String deferenceRestrictedID(Session session, SessionID restrictedID) throws SessionException;

    void setExternalProperty(SSOToken clientToken, SessionID sessionId, String name, String value)
            throws SessionException;

    /**
     * Logs a session out.
     *
     * @param session the session
     * @return a snapshot of the session as it was logged out
     * @throws SessionException when the session can't be logged out
     */
    Session logout(Session session) throws SessionException;

    Session upgradeLogout(Session session) throws SessionException;

    Session resolveSession(SessionID sessionID) throws SessionException;

    void validate(Session session) throws SessionException;

    SearchResults<SessionInfo> getValidSessions(Session session, String pattern) throws SessionException;

    Collection<PartialSession> getMatchingSessions(CrestQuery crestQuery) throws SessionException;

    <T extends ContinuousListener> void notifyListenerFor(SessionID sessionId, T listener) throws SessionException;

    SessionBuilder getBuilder(String realmDn);

    SessionBuilder getMutator(SessionID sessionId) throws SessionException;

    boolean isApplicable(SessionID sessionID);

    boolean isApplicable(SessionCategory sessionCategory);

    SessionCategory getSupportedSessionCategory();

    SessionMonitorType getSessionMonitorType(String realmDn);

    SessionMonitorType getSessionMonitorType(SessionID sessionID);

    void whitelist(Session session, String oldStateReference, String newStateReference) throws SessionException;

    boolean isValidInWhitelist(Session session, String stateReference) throws SessionException;

    /**
     * Times a session out.
     *
     * @param session the session
     * @return a snapshot of the session as it timed out
     * @throws SessionException when the session can't be timed out
     */
    Session timeout(Session session) throws SessionException;
}
