/*
 * Carries one session change, made of the session, the kind of change and a time, from the code
 * that raises it through SessionEventBroker to each listener.
 */
package com.iplanet.dpro.session.service;

import org.braledex.openam.session.Session;
import org.braledex.openam.session.SessionEventType;

/**
 * A change to a session, published to the session event listeners.
 */
public class SessionEvent {

    private final Session session;
    private final SessionEventType type;
    /**
     * The time is stored exactly as the caller passed it; nothing here converts it or checks its
     * unit.
     */
    private final long time;

    public SessionEvent(Session session, SessionEventType type, long time) {
        this.session = session;
        this.type = type;
        this.time = time;
    }

    public Session getSession() {
        return session;
    }

    public SessionEventType getType() {
        return type;
    }

    public long getTime() {
        return time;
    }
}
