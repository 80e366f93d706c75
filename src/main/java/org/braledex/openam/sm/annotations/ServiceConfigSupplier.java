/*
 * Supplies a realm or global ServiceConfig on demand. Each default method fetches it again through
 * getServiceConfig, so every read of attributes, existence or name reflects the config at call
 * time.
 */
package org.braledex.openam.sm.annotations;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;

import java.util.Map;
import java.util.Set;

/**
 * Allows delegation of retrieving an up-to-date realm or global config.
 */
public interface ServiceConfigSupplier {

    ServiceConfig getServiceConfig() throws SMSException, SSOException;

    default Map<String, Set<String>> get() throws SMSException, SSOException {
        return getServiceConfig().getAttributes();
    }

    default boolean exists() throws SMSException, SSOException {
        return getServiceConfig().exists();
    }

    default String getName() throws SMSException, SSOException {
        return getServiceConfig().getName();
    }

}
