package com.iplanet.dpro.session;

/**
 * The category of a session, by which session operations are chosen.
 */
public class SessionCategory {
}
