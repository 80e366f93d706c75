/*
 * Checks that the listening wrapper around SessionOperations forwards each call to a mocked
 * delegate and publishes a SessionEvent to the listeners bound through RecordingListenerModule.
 * The property-notification settings are set before all tests and cleared after them. Each test
 * starts from an empty event list and a fresh wrapper made by the factory. Most tests assert that
 * exactly one event of the expected type was published and that it carries the right session. That
 * session is often the snapshot the delegate returned rather than the one passed in.
 */
package org.braledex.openam.session.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.iplanet.dpro.session.ProtectedPropertySessionException;
import com.iplanet.dpro.session.SessionCategory;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.operations.SessionOperations;
import com.iplanet.dpro.session.service.SessionBuilder;
import com.iplanet.dpro.session.service.SessionEvent;

import java.util.concurrent.TimeUnit;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.dpro.session.SessionQuotaExhaustedException;
import org.braledex.openam.session.Session;
import org.braledex.openam.session.SessionEventType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SessionListeningOperationsTest {

    /**
     * session is what the test passes in and snapshot is what the delegate returns, so assertions
     * can tell which one an event carries.
     */
    private final SessionOperations delegate = mock(SessionOperations.class);
    private final Session session = mock(Session.class);
    private final Session snapshot = mock(Session.class);
    private SessionListeningOperations operations;

    @BeforeAll
    static void notifyOnListedProperty() {
        // These are set before setUp makes any wrapper. The list has a space after its comma, and
        // the property test still expects "size" to match.
        System.setProperty("com.iplanet.am.session.property.notification.enabled", "true");
        System.setProperty("com.iplanet.am.session.property.notification.list", "colour, size");
    }

    @AfterAll
    static void clearSettings() {
        // Cleared so that later test classes in the same JVM do not inherit them.
        System.clearProperty("com.iplanet.am.session.property.notification.enabled");
        System.clearProperty("com.iplanet.am.session.property.notification.list");
    }

    @BeforeEach
    void setUp() {
        // The recorded list is static, so it is emptied before every test.
        RecordingListenerModule.EVENTS.clear();
        operations = InjectorHolder.getInstance(SessionListeningOperationsFactory.class).create(delegate);
    }

    private SessionEvent onlyEvent(SessionEventType type) {
        // Fails unless exactly one event was published, then checks its type and returns it for
        // further checks.
        assertEquals(1, RecordingListenerModule.EVENTS.size());
        SessionEvent event = RecordingListenerModule.EVENTS.get(0);
        assertEquals(type, event.getType());
        return event;
    }

    @Test
    void destroyPublishesTheDestroyedSessionOrNothing() throws Exception {
        SessionID id = new SessionID("abc");
        when(delegate.destroy(session, id)).thenReturn(snapshot);
        assertSame(snapshot, operations.destroy(session, id));
        assertSame(snapshot, onlyEvent(SessionEventType.DESTROY).getSession());

        RecordingListenerModule.EVENTS.clear();
        // When the delegate returns null, no event is expected.
        when(delegate.destroy(session, id)).thenReturn(null);
        operations.destroy(session, id);
        assertTrue(RecordingListenerModule.EVENTS.isEmpty());
    }

    @Test
    void setPropertyPublishesOnlyForListedNames() throws Exception {
        // "shape" is not in the list, so it publishes nothing. "size" is listed and produces one
        // event carrying the session as passed in.
        operations.setProperty(session, "shape", "round");
        assertTrue(RecordingListenerModule.EVENTS.isEmpty());
        operations.setProperty(session, "size", "large");
        assertSame(session, onlyEvent(SessionEventType.PROPERTY_CHANGED).getSession());
    }

    @Test
    void refusedProtectedPropertyIsPublishedAndRethrown() throws Exception {
        SessionID id = new SessionID("abc");
        ProtectedPropertySessionException refusal = new ProtectedPropertySessionException("protected");
        // The delegate refuses the protected property. The test expects the wrapper to resolve the
        // session by its ID for the event, then rethrow the very same exception instance.
        doThrow(refusal).when(delegate).setExternalProperty(null, id, "AuthLevel", "5");
        when(delegate.resolveSession(id)).thenReturn(session);
        assertSame(refusal, assertThrows(ProtectedPropertySessionException.class,
                () -> operations.setExternalProperty(null, id, "AuthLevel", "5")));
        assertSame(session, onlyEvent(SessionEventType.PROTECTED_PROPERTY).getSession());
    }

    @Test
    void logoutAndUpgradeLogoutPublishTheSnapshot() throws Exception {
        when(delegate.logout(session)).thenReturn(snapshot);
        operations.logout(session);
        assertSame(snapshot, onlyEvent(SessionEventType.LOGOUT).getSession());

        RecordingListenerModule.EVENTS.clear();
        // An upgrade logout is published as UPGRADE, not LOGOUT.
        when(delegate.upgradeLogout(session)).thenReturn(snapshot);
        operations.upgradeLogout(session);
        assertSame(snapshot, onlyEvent(SessionEventType.UPGRADE).getSession());
    }

    @Test
    void timeoutTypeFollowsTheTimeLeft() throws Exception {
        when(delegate.timeout(session)).thenReturn(snapshot);
        // The time left is read from the session passed in, not from the snapshot. A value of 0 ms
        // gives MAX_TIMEOUT, while 1 ms gives IDLE_TIMEOUT.
        when(session.getTimeLeft(TimeUnit.MILLISECONDS)).thenReturn(0L);
        operations.timeout(session);
        assertSame(snapshot, onlyEvent(SessionEventType.MAX_TIMEOUT).getSession());

        RecordingListenerModule.EVENTS.clear();
        when(session.getTimeLeft(TimeUnit.MILLISECONDS)).thenReturn(1L);
        operations.timeout(session);
        onlyEvent(SessionEventType.IDLE_TIMEOUT);
    }

    @Test
    void builderPublishesCreationOrExhaustedQuota() throws Exception {
        SessionBuilder builder = mock(SessionBuilder.class);
        when(delegate.getBuilder("o=realm")).thenReturn(builder);
        when(builder.build()).thenReturn(session);
        // The mock returns itself from withSessionCategory. The event expected after the chained
        // call shows that building through the wrapper still publishes.
        when(builder.withSessionCategory(any())).thenReturn(builder);
        assertSame(session, operations.getBuilder("o=realm").withSessionCategory(new SessionCategory()).build());
        assertSame(session, onlyEvent(SessionEventType.SESSION_CREATION).getSession());

        RecordingListenerModule.EVENTS.clear();
        // When the quota is exhausted, the exception still reaches the caller. The event then
        // carries a session whose ID equals SessionID("NO_SESSION"), since no session was built.
        when(builder.build()).thenThrow(new SessionQuotaExhaustedException("quota"));
        assertThrows(SessionQuotaExhaustedException.class, () -> operations.getBuilder("o=realm").build());
        assertEquals(new SessionID("NO_SESSION"), onlyEvent(SessionEventType.QUOTA_EXHAUSTED).getSession().getID());
    }

    @Test
    void mutatorIsNotWrapped() throws Exception {
        SessionBuilder mutator = mock(SessionBuilder.class);
        // getMutator is passed straight through, and the delegate's builder is returned unchanged.
        when(delegate.getMutator(any())).thenReturn(mutator);
        assertSame(mutator, operations.getMutator(new SessionID("abc")));
    }
}
