/*
 * Gives injected classes the server's admin token, the configuration store's managers and the home
 * folder path, all through one injectable object. The token manager comes in by constructor
 * injection and backs the admin token. Each manager getter builds a new manager with the token the
 * caller passes, so the caller chooses whose session it acts under.
 */
package org.braledex.openam.core;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfigManager;
import com.sun.identity.sm.ServiceManager;
import com.sun.identity.sm.ServiceSchemaManager;

import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.openam.homedirectory.AMHomeDirectoryService;

/**
 * Gives the server's core services to the classes that are injected with it.
 */
@Singleton
public class CoreWrapper {

    private final SSOTokenManager tokenManager;

    @Inject
    public CoreWrapper(SSOTokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    /**
     * The server's own token.
     */
    public SSOToken getAdminToken() {
        return tokenManager.getAdminToken();
    }

    public ServiceManager getServiceManager(SSOToken token) {
        // A new manager on each call; nothing is cached here.
        return new ServiceManager(token);
    }

    public ServiceConfigManager getServiceConfigManager(String serviceName, SSOToken token)
            throws SMSException, SSOException {
        // Construction itself can fail with SMSException or SSOException, for example on an
        // unknown service or an invalid token.
        return new ServiceConfigManager(serviceName, token);
    }

    public ServiceSchemaManager getServiceSchemaManager(String serviceName, SSOToken token)
            throws SMSException, SSOException {
        return new ServiceSchemaManager(serviceName, token);
    }

    /**
     * The server's home folder.
     */
    public Path getInstallationDirectory() {
        // Reads the home setting again on each call and returns an absolute path; when the setting
        // is unset, "." resolves against the working folder.
        return AMHomeDirectoryService.getHomeDirectory().getPath();
    }
}
