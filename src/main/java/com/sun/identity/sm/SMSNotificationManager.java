/*
 * One shared instance passes each store change on to every registered listener. Since it is itself
 * an SMSObjectListener, it can be given wherever a single listener is accepted.
 */
package com.sun.identity.sm;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands each change of the configuration store on to the listeners registered with it.
 */
public final class SMSNotificationManager implements SMSObjectListener {

    private static final SMSNotificationManager INSTANCE = new SMSNotificationManager();

    /**
     * Registering the same listener twice keeps one copy, and a listener added during a
     * notification is not called for that change.
     */
    private final Set<SMSObjectListener> listeners = new CopyOnWriteArraySet<>();

    private SMSNotificationManager() {
    }

    public static SMSNotificationManager getInstance() {
        return INSTANCE;
    }

    public void registerListener(SMSObjectListener listener) {
        listeners.add(listener);
    }

    @Override
    public void objectChanged(SmsEntryUid uid, int type) {
        // Listeners run on the caller's thread in registration order; an exception from one stops
        // the rest.
        listeners.forEach(listener -> listener.objectChanged(uid, type));
    }
}
