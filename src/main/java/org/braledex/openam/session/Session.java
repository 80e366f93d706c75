package org.braledex.openam.session;

import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.TokenRestriction;
import com.iplanet.dpro.session.monitoring.SessionMonitorType;
import com.iplanet.dpro.session.service.SessionState;
import com.iplanet.dpro.session.service.SessionType;
import com.iplanet.dpro.session.share.SessionInfo;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A user's session.
 */
public interface Session {

    SessionState getState();

    String getPropertyWithoutValidation(String name);

    boolean isRestricted();

    TokenRestriction getRestriction();

    SessionID getID();

    SessionType getType();

    SessionMonitorType getSessionMonitorType();

    String getClientID();

    String getClientDomain();

    String getProperty(String name);

    Map<String, String> getProperties();

    boolean isTimedOut();

    long getMaxSessionTime();

    long getMaxIdleTime();

    long getMaxCachingTime();

    long getIdleTime(TimeUnit timeUnit);

    /**
     * The time left before the session reaches its maximum time.
     *
     * @param timeUnit the unit of the answer
     * @return the time left, 0 or less when none is left
     */
    long getTimeLeft(TimeUnit timeUnit);

    long getCreationTime();

    SessionInfo toSessionInfo();

    String getUUID();

    Set<String> getPLLNotificationURLs();

    Set<Session> getRestrictedViews() throws SessionException;

    String getETag() throws SessionException;
}
