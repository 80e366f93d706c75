package com.iplanet.dpro.session.service;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands each session event to every session event listener bound in Guice.
 */
@Singleton
public class SessionEventBroker {

    private final Set<SessionEventListener> listeners;

    @Inject
    public SessionEventBroker(Set<SessionEventListener> listeners) {
        this.listeners = listeners;
    }

    public void onEvent(SessionEvent event) {
        for (SessionEventListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
