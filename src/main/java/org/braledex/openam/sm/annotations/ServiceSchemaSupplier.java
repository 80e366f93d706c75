package org.braledex.openam.sm.annotations;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceSchema;

/**
 * Delegated retrieval of a service schema.
 */
public interface ServiceSchemaSupplier {

    /**
     * Declared to throw the SMS and SSO failures of a schema lookup.
     */
    ServiceSchema get() throws SMSException, SSOException;
}
