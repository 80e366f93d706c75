package org.braledex.openam.sm.annotations.subconfigs;

/**
 * The one sub-configuration of its type that a configuration holds, returned by a method of an annotated
 * configuration interface. The type argument's interface carries the sub-configuration's {@code @Config}.
 *
 * @param <T> the annotated interface of the sub-configuration
 */
public interface Singleton<T> {

    /** The stored sub-configuration, or null when it does not exist. */
    T get();

    /** Stores the sub-configuration, creating it when it does not exist. */
    void set(T value);

    void delete();

    /** The sub-configuration's default values. */
    T defaults();
}
