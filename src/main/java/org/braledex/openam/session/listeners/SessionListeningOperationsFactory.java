package org.braledex.openam.session.listeners;

import com.iplanet.dpro.session.operations.SessionOperations;

/**
 * Assisted-injection factory: the caller supplies the delegate, while broker and service config
 * are injected.
 */
public interface SessionListeningOperationsFactory {

    /**
     * Creates a SessionOperations that also can push Session Listening events.
     * @param delegate the base SessionOperations
     * @return a new SessionListeningOperations instance.
     */
    SessionListeningOperations create(SessionOperations delegate);
}
