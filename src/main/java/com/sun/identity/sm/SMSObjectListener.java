package com.sun.identity.sm;

/**
 * Told of each change to a configuration entry.
 */
public interface SMSObjectListener {

    /**
     * An entry changed.
     *
     * @param uid the entry
     * @param type the kind of change, as a code of the store that reports it
     */
    void objectChanged(SmsEntryUid uid, int type);
}
