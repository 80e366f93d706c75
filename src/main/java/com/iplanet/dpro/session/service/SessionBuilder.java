package com.iplanet.dpro.session.service;

import com.iplanet.dpro.session.SessionCategory;
import com.iplanet.dpro.session.SessionException;

import java.util.Map;

import org.braledex.openam.session.Session;

/**
 * Builds a new session, or changes an existing one.
 */
public interface SessionBuilder {

    void setType(SessionType type);

    void setMaxSessionTime(long maxSessionTime);

    void setMaxIdleTime(long maxIdleTime);

    void setMaxCachingTime(long maxCachingTime);

    void setClientID(String clientID);

    void setClientDomain(String clientDomain);

    void setProperty(String key, String value);

    void setProperties(Map<String, String> properties);

    Map<String, String> getSessionProperties();

    void enforceSessionQuota(String userDN);

    /**
     * Creates the session.
     *
     * @return the new session
     * @throws SessionException when the session can't be created, the user's quota among the reasons
     */
    Session build() throws SessionException;

    SessionBuilder withSessionCategory(SessionCategory sessionCategory);
}
