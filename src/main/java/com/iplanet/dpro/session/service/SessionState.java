package com.iplanet.dpro.session.service;

/**
 * The state of a session.
 */
public class SessionState {
}
