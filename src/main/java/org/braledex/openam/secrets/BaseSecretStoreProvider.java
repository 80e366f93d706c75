package org.braledex.openam.secrets;

/**
 * The annotated configuration interface of a secret store type; a type extends one of its two kinds,
 * {@link SimpleSecretStoreProvider} or {@link LockedSecretStoreProvider}.
 */
public interface BaseSecretStoreProvider {
}
