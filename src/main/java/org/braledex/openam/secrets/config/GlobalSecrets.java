package org.braledex.openam.secrets.config;

import java.util.Set;

import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Config.Scope;

/**
 * The global configuration of the secrets service.
 */
@Config(name = "SecretsService", version = "1.0", scope = Scope.GLOBAL)
public interface GlobalSecrets {

    /** The names of the secret store types that can be configured. */
    @Attribute(order = 100)
    Set<String> storeTypes();
}
