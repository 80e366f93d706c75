package org.braledex.openam.secrets;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Singleton;

/**
 * The server's secrets service: knows the secret store types that secrets can be kept in.
 */
@Singleton
public class Secrets {

    private final Set<Class<? extends BaseSecretStoreProvider>> storeTypes = new CopyOnWriteArraySet<>();

    /**
     * Makes a secret store type known.
     */
    public void registerSecretStore(Class<? extends BaseSecretStoreProvider> storeType) {
        storeTypes.add(storeType);
    }

    public Set<Class<? extends BaseSecretStoreProvider>> getStoreTypes() {
        return Set.copyOf(storeTypes);
    }
}
