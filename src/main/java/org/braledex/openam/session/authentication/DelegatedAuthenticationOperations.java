/*
 * Implements session operations for authentication sessions whose storage is handled by another
 * session operations implementation. A session ID's category is either the plain
 * DELEGATED_AUTHENTICATION value or ends in "_AUTH". getOperation strips that suffix and asks
 * sessionOperationStrategy for the underlying category's operations, first removing any
 * MonitoredOperations wrapper. Calls that act on a session take the DelegatedAuthenticationSession
 * apart, forward to the wrapped session, and wrap what comes back. getBuilder reads the realm's
 * state management scheme from the authentication service config, falling back to CTS, and its
 * builder appends "_AUTH" to the category so later lookups by session ID route back here. Several
 * operations are not supported and throw.
 */
package org.braledex.openam.session.authentication;

import com.iplanet.dpro.session.SessionCategory;
import com.iplanet.dpro.session.SessionCategoryFactory;
import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.TokenRestriction;
import com.iplanet.dpro.session.monitoring.MonitoredOperations;
import com.iplanet.dpro.session.monitoring.SessionMonitorType;
import com.iplanet.dpro.session.operations.SessionOperationStrategy;
import com.iplanet.dpro.session.operations.SessionOperations;
import com.iplanet.dpro.session.service.SessionBuilder;
import com.iplanet.dpro.session.service.SessionConstants;
import com.iplanet.dpro.session.service.SessionType;
import com.iplanet.dpro.session.share.SessionBundle;
import com.iplanet.dpro.session.share.SessionInfo;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.common.SearchResults;
import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.shared.debug.Debug;
import com.sun.identity.sm.InvalidAttributeValueException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.cts.continuous.watching.ContinuousListener;
import org.braledex.openam.dpro.session.PartialSession;
import org.braledex.openam.session.Session;
import org.braledex.openam.utils.CrestQuery;

public class DelegatedAuthenticationOperations implements SessionOperations {
    /**
     * isApplicable accepts this exact category value as well as any category ending in
     * DELEGATE_TYPE_POSTFIX.
     */
    public static final SessionCategory SESSION_CATEGORY = new SessionCategory("DELEGATED_AUTHENTICATION");
    /**
     * The builder appends this suffix to the category it is given, and stripDelegateTypePostFix
     * removes it again. For example, "CTS" becomes "CTS_AUTH", which strips back to "CTS".
     */
    private static final String DELEGATE_TYPE_POSTFIX = "_AUTH";

    /**
     * Supplies the operations for each stripped category. A MonitoredOperations result is always
     * unwrapped before use.
     */
    private SessionOperationStrategy sessionOperationStrategy;
    private CoreWrapper coreWrapper;
    private SessionCategoryFactory sessionCategoryFactory;
    private Debug sessionDebugLog;

    @Inject
    public DelegatedAuthenticationOperations(SessionOperationStrategy sessionOperationStrategy,
            CoreWrapper coreWrapper, SessionCategoryFactory sessionCategoryFactory, @Named("amSession") Debug debug) {
        this.sessionOperationStrategy = sessionOperationStrategy;
        this.coreWrapper = coreWrapper;
        this.sessionCategoryFactory = sessionCategoryFactory;
        this.sessionDebugLog = debug;
    }

    /**
     * Always fails with a SessionException that carries the session ID, so these sessions are
     * never refreshed through this class.
     */
    @Override
    public SessionInfo refresh(Session session, boolean reset) throws SessionException {
        throw new SessionException(SessionBundle.rbName, "unableToRefreshAuthSession",
                    new Object[]{ session.getID().toString() });
    }

    @Override
    public void destroy(Session requester, SessionID sessionToDestroy)
            throws SessionException {
        // Routing uses the category in sessionToDestroy, while the requester is passed on as given
        // rather than unwrapped.
        getOperation(sessionToDestroy).destroy(requester, sessionToDestroy);
    }

    @Override
    public void setProperty(Session session, String name, String value)
            throws SessionException {
        // getDelegate casts, so the session passed in must be a DelegatedAuthenticationSession,
        // such as one returned by resolveSession or a builder here.
        final Session delegate = getDelegate(session);
        getOperation(delegate.getID()).setProperty(delegate, name, value);
    }

    /**
     * A session of any other type makes this cast throw ClassCastException.
     */
    private Session getDelegate(Session session) {
        return ((DelegatedAuthenticationSession) session).getDelegate();
    }

    @Override
    public void addSessionListener(Session session, String url) throws SessionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean checkSessionExists(SessionID sessionId) throws SessionException {
        return getOperation(sessionId).checkSessionExists(sessionId);
    }

    @Override
    public String getRestrictedTokenId(SessionID masterSessionId, TokenRestriction restriction)
            throws SessionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String deferenceRestrictedID(Session session, SessionID restrictedID) throws SessionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setExternalProperty(SSOToken clientToken, SessionID sessionId, String name, String value)
            throws SessionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void logout(Session session) throws SessionException {
        final Session delegate = getDelegate(session);
        getOperation(delegate.getID()).logout(delegate);
    }

    @Override
    public Session resolveSession(SessionID sessionId) throws SessionException {
        // The underlying operations resolve the ID, which still carries the "_AUTH" category.
        final Session delegateSession = getOperation(sessionId).resolveSession(sessionId);
        // A null result becomes an invalidSessionID SessionException, so callers never receive a
        // wrapper around null.
        if (null == delegateSession) {
            throw new SessionException(SessionBundle.rbName, "invalidSessionID", null);
        }
        return new DelegatedAuthenticationSession(delegateSession);
    }

    @Override
    public void validate(Session session) throws SessionException {
        // Validation always fails with invalidSessionState, whatever the state of the wrapped
        // session.
        throw new SessionException(SessionBundle.rbName, "invalidSessionState", null);
    }

    @Override
    public SearchResults<SessionInfo> getValidSessions(Session session, String pattern) throws SessionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<PartialSession> getMatchingSessions(CrestQuery crestQuery) throws SessionException {
        // These sessions never appear in query results returned by this class.
        return Collections.emptySet();
    }

    @Override
    public <T extends ContinuousListener> void notifyListenerFor(SessionID sessionId, T listener)
            throws SessionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public SessionBuilder getBuilder(String realmDn) {
        SessionCategory subSessionCategory;
        try {
            // The configured scheme is passed through suffix stripping. For example, "JWT" and
            // "JWT_AUTH" both give the JWT category.
            subSessionCategory = stripDelegateTypePostFix(getSessionStateManagementScheme(realmDn));
        } catch (SMSException | SSOException | SessionException e) {
            // Any config, token or category error is logged, and the builder falls back to the CTS
            // operations.
            sessionDebugLog.error("Failed to find the session category for realm, default to CtsOperations", e);
            subSessionCategory = SessionConstants.CTS_SESSION_CATEGORY;
        }

        // Use the delegate operations without their monitoring wrapper
        SessionOperations delegateOperations = getSessionOperationsWithoutMonitoringWrapper(subSessionCategory, realmDn);

        // The wrapping builder lets build() add the suffix and wrap the result.
        return new DelegatedAuthenticationSessionBuilder(delegateOperations.getBuilder(realmDn));
    }

    private SessionOperations getSessionOperationsWithoutMonitoringWrapper(SessionCategory subSessionCategory,
            String realmDn) {
        // An empty realm DN reaches this method from getOperation, where only the session ID is
        // known.
        SessionOperations operations = sessionOperationStrategy.getOperations(subSessionCategory, realmDn);

        // Only the MonitoredOperations wrapper is removed. Any other operations object is returned
        // unchanged.
        if (operations instanceof MonitoredOperations) {
            return ((MonitoredOperations) operations).getDelegate();
        }

        return operations;
    }

    @Override
    public SessionBuilder getMutator(SessionID sessionId) throws SessionException {
        // The mutator ignores category changes, so an edited session keeps its existing "_AUTH"
        // category.
        final SessionBuilder delegatedMutator = getOperation(sessionId).getMutator(sessionId);
        return new DelegatedAuthenticationSessionMutator(delegatedMutator);
    }

    @Override
    public boolean isApplicable(SessionID sessionID) {
        // A null category returns false before the string checks below would dereference it.
        if (null == sessionID.getSessionCategory()) {
            return false;
        }
        return isApplicable(sessionID.getSessionCategory());
    }

    @Override
    public boolean isApplicable(SessionCategory sessionCategory) {
        return isApplicable(sessionCategory.getValue());
    }

    private boolean isApplicable(String sessionCategoryString) {
        // Examples: "DELEGATED_AUTHENTICATION" gives true, "CTS_AUTH" gives true, and "CTS" gives
        // false.
        return sessionCategoryString.equals(SESSION_CATEGORY.getValue()) ||
            sessionCategoryString.endsWith(DELEGATE_TYPE_POSTFIX);
    }

    @Override
    public Set<Session> getRestrictedViews(Session masterSession) throws SessionException {
        // No restricted views are ever returned. The raw EMPTY_SET is returned unchecked as
        // Set<Session>.
        return Collections.EMPTY_SET;
    }

    @Override
    public SessionCategory getSupportedSessionCategory() {
        return SESSION_CATEGORY;
    }

    @Override
    public SessionMonitorType getSessionMonitorType(String realmDn) {
        final SessionCategory category;
        try {
            // The realm's configured scheme is turned into a category as read, without suffix
            // stripping. Unlike getBuilder, a failure here does not fall back to CTS.
            category = sessionCategoryFactory.createSessionCategory(getSessionStateManagementScheme(realmDn));
        } catch (SMSException | SSOException | SessionException e) {
            sessionDebugLog.error("Failed to find the session category for realm, " +
                    "so monitoring as unknown type", e);
            // On a config or category error, the session is monitored as AUTHENTICATION_UNKNOWN.
            return SessionMonitorType.AUTHENTICATION_UNKNOWN;
        }

        return getSessionMonitorType(category);
    }

    @Override
    public SessionMonitorType getSessionMonitorType(SessionID sessionID) {
        final SessionCategory category;
        try {
            // IDs carry the suffixed category, so it is stripped first. For example, "CTS_AUTH"
            // becomes CTS, which maps to AUTHENTICATION_CTS_BASED.
            category = stripDelegateTypePostFix(sessionID.getSessionCategory());
        } catch (SessionException e) {
            sessionDebugLog.error("Failed to find the session category from session ID, " +
                    "so monitoring as unknown type", e);
            return SessionMonitorType.AUTHENTICATION_UNKNOWN;
        }

        return getSessionMonitorType(category);
    }

    @Override
    public void whitelist(Session session, String oldStateReference, String newStateReference)
            throws SessionException {
        // Whitelisting acts on the wrapped session, routed by that session's own ID.
        final Session delegate = getDelegate(session);
        getOperation(delegate.getID()).whitelist(delegate, oldStateReference, newStateReference);
    }

    @Override
    public boolean isValidInWhitelist(Session session, String stateReference) throws SessionException {
        final Session delegate = getDelegate(session);
        return getOperation(delegate.getID()).isValidInWhitelist(delegate, stateReference);
    }

    /**
     * JWT maps to client-based and CTS maps to CTS-based. Every other category, including one this
     * class cannot recognise, maps to in-memory.
     */
    private SessionMonitorType getSessionMonitorType(SessionCategory category) {
        if (SessionConstants.JWT_SESSION_CATEGORY.equals(category)) {
            return SessionMonitorType.AUTHENTICATION_CLIENT_BASED;
        } else if (SessionConstants.CTS_SESSION_CATEGORY.equals(category)) {
            return SessionMonitorType.AUTHENTICATION_CTS_BASED;
        } else {
            return SessionMonitorType.AUTHENTICATION_IN_MEMORY;
        }
    }

    private SessionCategory stripDelegateTypePostFix(String sessionCategory) throws SessionException {
        // The suffix is removed only when the string ends with it. Cutting at lastIndexOf then
        // drops just that final occurrence, so "X_AUTH_AUTH" becomes "X_AUTH".
        return sessionCategoryFactory.createSessionCategory(sessionCategory.endsWith(DELEGATE_TYPE_POSTFIX) ?
                sessionCategory.substring(0, sessionCategory.lastIndexOf(DELEGATE_TYPE_POSTFIX)) :
                sessionCategory);

    }

    private SessionOperations getOperation(SessionID sessionID) throws SessionException {
        // The suffix must be stripped, or the strategy would be asked for the "_AUTH" category
        // itself.
        final SessionCategory sessionCategory = stripDelegateTypePostFix(sessionID.getSessionCategory());

        return getSessionOperationsWithoutMonitoringWrapper(sessionCategory, "");
    }

    private String getSessionStateManagementScheme(String realmDn) throws SMSException, SSOException {
        // Reads the authentication service's organization config for the realm, using the admin
        // token.
        ServiceConfigManager mgr = coreWrapper.getServiceConfigManager("iPlanetAMAuthService",
                coreWrapper.getAdminToken());
        ServiceConfig svcConf = mgr.getOrganizationConfig(realmDn, null);

        try {
            // When the attribute is absent, the CTS category value is used as the default.
            return CollectionHelper.getMapAttr(svcConf.getAttributes(),
                "openam-auth-authentication-sessions-state-management-scheme",
                SessionConstants.CTS_SESSION_CATEGORY.getValue());
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from reading the attribute is rethrown as
            // InvalidAttributeValueException naming this attribute.
            throw new InvalidAttributeValueException("amSDK", "sms-attribute-values-does-not-match-schema",
                    new Object[] { "openam-auth-authentication-sessions-state-management-scheme" } );
        }
    }

    /**
     * Wraps the underlying mutator so edited sessions come back wrapped and keep their category.
     */
    class DelegatedAuthenticationSessionMutator extends DelegateBuilder {

        DelegatedAuthenticationSessionMutator(SessionBuilder delegatedMutator) {
            super(delegatedMutator);
        }

        /**
         * Builds the delegate session and wraps it as a delegated authentication session.
         */
        @Override
        public Session build() throws SessionException {
            return new DelegatedAuthenticationSession(getDelegateBuilder().build());
        }

        /**
         * Delegated session categories do not support setting of the session categories. All delegated types will
         * revert to the parent.
         */
        @Override
        public SessionBuilder withSessionCategory(SessionCategory sessionCategory) {
            return this;
        }
    }

    /**
     * Records the requested category and applies it, with the suffix added, only at build time.
     */
    class DelegatedAuthenticationSessionBuilder extends DelegateBuilder {
        /**
         * Holds the unsuffixed category value. build concatenates it with DELEGATE_TYPE_POSTFIX,
         * so withSessionCategory is expected to be called before build.
         */
        private String sessionCategory;

        DelegatedAuthenticationSessionBuilder(SessionBuilder delegateBuilder) {
            super(delegateBuilder);
        }

        @Override
        public Session build() throws SessionException {
            // For example, with "CTS" set, the underlying builder gets "CTS_AUTH". Later lookups
            // by ID then pass isApplicable and strip back to CTS.
            final Session delegate = getDelegateBuilder()
                    .withSessionCategory(sessionCategoryFactory
                            .createSessionCategory(sessionCategory + DELEGATE_TYPE_POSTFIX))
                    .build();

            return new DelegatedAuthenticationSession(delegate);
        }

        /**
         * When setting a session category, we get the parent session category, a new session category is constructed
         * with the post fix so we can correctly lookup the operations for the session category.
         */
        @Override
        public SessionBuilder withSessionCategory(SessionCategory sessionCategory) {
            this.sessionCategory = sessionCategory.getValue();
            return this;
        }
    }

    /**
     * Passes the setup of a session through to another builder. Subclasses decide how the session is built.
     */
    abstract class DelegateBuilder implements SessionBuilder {
        /**
         * All setup calls go straight to this builder. Only build and withSessionCategory differ
         * between the subclasses.
         */
        private SessionBuilder delegateBuilder;

        DelegateBuilder(SessionBuilder delegate) {
            delegateBuilder = delegate;
        }

        @Override
        public void setType(SessionType type) {
            delegateBuilder.setType(type);
        }

        @Override
        public void setMaxSessionTime(long maxSessionTime) {
            delegateBuilder.setMaxSessionTime(maxSessionTime);
        }

        @Override
        public void setMaxIdleTime(long maxIdleTime) {
            delegateBuilder.setMaxIdleTime(maxIdleTime);
        }

        @Override
        public void setMaxCachingTime(long maxCachingTime) {
            delegateBuilder.setMaxCachingTime(maxCachingTime);
        }

        @Override
        public void setClientID(String clientID) {
            delegateBuilder.setClientID(clientID);
        }

        @Override
        public void setClientDomain(String clientDomain) {
            delegateBuilder.setClientDomain(clientDomain);
        }

        @Override
        public void setProperty(String key, String value) {
            delegateBuilder.setProperty(key, value);
        }

        @Override
        public void setProperties(Map<String, String> properties) {
            delegateBuilder.setProperties(properties);
        }

        @Override
        public void enforceSessionQuota(String userDN) {
            delegateBuilder.enforceSessionQuota(userDN);
        }

        /**
         * The subclasses use this to run the underlying build and, for the builder, to set the
         * suffixed category.
         */
        protected SessionBuilder getDelegateBuilder() {
            return delegateBuilder;
        }
    }
}
