package com.sun.identity.sm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

/**
 * Reads and writes the configuration of a registered service.
 */
public class ServiceConfigManager {

    private final String serviceName;
    private final SSOToken token;
    private final ServiceSchemaManager schemaManager;

    public ServiceConfigManager(String serviceName, SSOToken token) throws SMSException, SSOException {
        this.serviceName = serviceName;
        this.token = token;
        this.schemaManager = new ServiceSchemaManager(serviceName, token);
    }

    /**
     * The service's global configuration, whether it is stored yet or not.
     *
     * @param instanceName the configuration's name, null for the default one
     * @return the configuration
     */
    public ServiceConfig getGlobalConfig(String instanceName) throws SMSException, SSOException {
        String dn = "ou=" + (instanceName == null ? "default" : instanceName) + ",ou=GlobalConfig,"
                + SmsSupport.schemaDn(serviceName, schemaManager.getVersion());
        return new ServiceConfig(token, dn, schemaManager.getGlobalSchema());
    }
}
