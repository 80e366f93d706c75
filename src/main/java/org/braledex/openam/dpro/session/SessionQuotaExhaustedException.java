package org.braledex.openam.dpro.session;

import com.iplanet.dpro.session.SessionException;

/**
 * Thrown when a session can't be created because the user's session quota is used up.
 */
public class SessionQuotaExhaustedException extends SessionException {

    public SessionQuotaExhaustedException(String message) {
        super(message);
    }
}
