package com.iplanet.dpro.session.service;

/**
 * The type of a session.
 */
public class SessionType {
}
