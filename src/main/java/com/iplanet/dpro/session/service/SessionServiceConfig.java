package com.iplanet.dpro.session.service;

import com.iplanet.am.util.SystemProperties;

import java.util.Arrays;

/**
 * The session service's settings.
 */
public class SessionServiceConfig {

    static final String PROPERTY_NOTIFICATION_ENABLED = "com.iplanet.am.session.property.notification.enabled";
    static final String NOTIFICATION_PROPERTY_LIST = "com.iplanet.am.session.property.notification.list";

    /**
     * Tells whether a change of the named property is to be published.
     *
     * @param name the property's name
     * @return true when property-change notification is on and the name is in the notification property list
     */
    public boolean isSendPropertyNotification(String name) {
        return SystemProperties.getAsBoolean(PROPERTY_NOTIFICATION_ENABLED, false)
                && Arrays.stream(SystemProperties.get(NOTIFICATION_PROPERTY_LIST, "").split(","))
                        .map(String::trim)
                        .anyMatch(name::equals);
    }
}
