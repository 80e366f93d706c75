package org.braledex.openam.sm.annotations.subconfigs;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

/**
 * The one sub-configuration of its type that a configuration holds, returned by a method of an annotated
 * configuration interface. The type argument's interface carries the sub-configuration's {@code @Config}.
 *
 * @param <T> the annotated interface of the sub-configuration
 */
public interface Singleton<T> {

    /** The stored sub-configuration, or null when it does not exist. */
    T get() throws SMSException, SSOException;

    /** Stores the sub-configuration, creating it when it does not exist. */
    void set(T value) throws SMSException, SSOException;

    void delete() throws SMSException, SSOException;

    /** The sub-configuration's default values. */
    T defaults() throws SMSException, SSOException;
}
