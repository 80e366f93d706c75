package com.iplanet.dpro.session;

import java.io.Serializable;

/**
 * The identifier of a session.
 */
public class SessionID implements Serializable {

    private final String sessionID;

    /**
     * Creates a session ID from its string form.
     *
     * @param sessionID the string form of the ID
     */
    public SessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SessionID && sessionID.equals(((SessionID) other).sessionID);
    }

    @Override
    public int hashCode() {
        return sessionID.hashCode();
    }

    @Override
    public String toString() {
        return sessionID;
    }
}
