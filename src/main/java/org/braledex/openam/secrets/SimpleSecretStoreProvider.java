package org.braledex.openam.secrets;

/**
 * A secret store type whose secrets are read as they are stored.
 */
public interface SimpleSecretStoreProvider extends BaseSecretStoreProvider {
}
