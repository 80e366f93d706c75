package org.braledex.openam.services.datastore;

/**
 * Identifies a data store that holds configuration.
 */
public final class DataStoreId {

    /**
     * The server's own configuration store.
     */
    public static final DataStoreId DEFAULT = new DataStoreId("default");

    private final String id;

    private DataStoreId(String id) {
        this.id = id;
    }

    /**
     * The id of a named data store.
     */
    public static DataStoreId of(String id) {
        return DEFAULT.id.equals(id) ? DEFAULT : new DataStoreId(id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataStoreId && id.equals(((DataStoreId) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
