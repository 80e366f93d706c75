package org.braledex.openam.session;

/**
 * What happened to a session.
 */
public enum SessionEventType {
    SESSION_CREATION,
    QUOTA_EXHAUSTED,
    DESTROY,
    PROPERTY_CHANGED,
    PROTECTED_PROPERTY,
    LOGOUT,
    UPGRADE,
    MAX_TIMEOUT,
    IDLE_TIMEOUT
}
