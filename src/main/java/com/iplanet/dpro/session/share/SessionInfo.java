package com.iplanet.dpro.session.share;

/**
 * A session's information as it is sent to a client.
 */
public class SessionInfo {
}
