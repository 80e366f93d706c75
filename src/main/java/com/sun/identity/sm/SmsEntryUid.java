package com.sun.identity.sm;

import java.util.function.Function;

/**
 * Identifies a configuration entry.
 */
public interface SmsEntryUid {

    /**
     * The entry's DN.
     */
    String getUid();

    /**
     * Maps this uid when it is of the given type.
     *
     * @return the mapped value, or null when this uid is of another type
     */
    default <U extends SmsEntryUid, T> T map(Class<U> type, Function<U, T> mapper) {
        return mapOrElse(type, mapper, null);
    }

    /**
     * Maps this uid when it is of the given type.
     *
     * @return the mapped value, or the other value when this uid is of another type
     */
    default <U extends SmsEntryUid, T> T mapOrElse(Class<U> type, Function<U, T> mapper, T other) {
        return type.isInstance(this) ? mapper.apply(type.cast(this)) : other;
    }
}
