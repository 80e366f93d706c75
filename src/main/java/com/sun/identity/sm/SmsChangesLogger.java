/*
 * Compares two views of one write, what the directory holds and what the files hold, and logs at
 * most one warning per call. The public overloads reduce maps to their entry sets and sets or
 * lists to plain collections. All of them end in one comparison that treats both sides as sets.
 */
package com.sun.identity.sm;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Under duplicate writes, logs where what LDAP holds differs from what the files hold.
 */
public class SmsChangesLogger {

    private final Logger logger = LoggerFactory.getLogger(SmsChangesLogger.class);
    private final String rootSuffix;

    public SmsChangesLogger(String rootSuffix) {
        this.rootSuffix = rootSuffix;
    }

    public void logChanges(String operation, SmsEntryUid uid, Map<String, Set<String>> ldap,
            Map<String, Set<String>> file) {
        logChanges(operation, uid, ldap == null ? null : ldap.entrySet(), file == null ? null : file.entrySet());
    }

    public void logChanges(String operation, SmsEntryUid uid, Set<?> ldap, Set<?> file) {
        logChanges(operation, uid, (Collection<?>) ldap, file);
    }

    public void logChanges(String operation, SmsEntryUid uid, List<?> ldap, List<?> file) {
        logChanges(operation, uid, (Collection<?>) ldap, file);
    }

    private void logChanges(String operation, SmsEntryUid uid, Collection<?> ldap, Collection<?> file) {
        Set<Object> onlyLdap = difference(ldap, file);
        Set<Object> onlyFile = difference(file, ldap);
        // Null on one side against an empty collection on the other yields no differing elements
        // but still warns. Null against null logs nothing.
        if (!onlyLdap.isEmpty() || !onlyFile.isEmpty() || (ldap == null) != (file == null)) {
            logger.warn("{} of '{}' under '{}' differs: only in LDAP {}, only in files {}", operation,
                    uid.getUid(), rootSuffix, onlyLdap, onlyFile);
        }
    }

    private static Set<Object> difference(Collection<?> from, Collection<?> other) {
        // Order and repeats are ignored: lists [a, b] and [b, a, a] give two empty differences.
        // For maps whole entries are compared, so one attribute with other values appears on both
        // sides.
        Set<Object> difference = from == null ? new LinkedHashSet<>() : new LinkedHashSet<>(from);
        if (other != null) {
            difference.removeAll(other);
        }
        return difference;
    }
}
