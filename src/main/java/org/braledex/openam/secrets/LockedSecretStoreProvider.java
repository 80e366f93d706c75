package org.braledex.openam.secrets;

/**
 * A secret store type that must be unlocked before its secrets are read.
 */
public interface LockedSecretStoreProvider extends BaseSecretStoreProvider {
}
