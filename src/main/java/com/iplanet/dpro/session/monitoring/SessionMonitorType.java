package com.iplanet.dpro.session.monitoring;

/**
 * The kind of session store that session monitoring reports on.
 */
public class SessionMonitorType {
}
