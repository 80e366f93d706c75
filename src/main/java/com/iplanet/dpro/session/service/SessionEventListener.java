package com.iplanet.dpro.session.service;

/**
 * Told of each session event; bound in the Guice module's set of session event listeners.
 */
public interface SessionEventListener {

    void onEvent(SessionEvent event);
}
