package org.braledex.openam.auditors;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SmsEntryUid;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.ModificationItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records each configuration change (operation, DN, who, before and after) in the audit log.
 */
public final class SMSAuditor {

    private static final Logger AUDIT = LoggerFactory.getLogger("amConfigAudit");

    private final String subject;
    private final SmsEntryUid uid;
    private final Map<String, Set<String>> before;

    private SMSAuditor(String subject, SmsEntryUid uid, Map<String, Set<String>> before) {
        this.subject = subject;
        this.uid = uid;
        this.before = before;
    }

    /**
     * An auditor for one change of an entry.
     *
     * @param token who makes the change
     * @param uid the entry
     * @param before the entry's attributes before the change, null when it had none
     * @return the auditor
     */
    public static SMSAuditor newAuditor(SSOToken token, SmsEntryUid uid, Map<String, Set<String>> before)
            throws SSOException {
        return new SMSAuditor(token.getPrincipal().getName(), uid, before);
    }

    public void auditCreate(Map<?, ?> after) {
        audit("CREATE", after);
    }

    public void auditModify(ModificationItem[] modifications) {
        audit("MODIFY", Arrays.toString(modifications));
    }

    public void auditDelete() {
        audit("DELETE", null);
    }

    private void audit(String operation, Object after) {
        AUDIT.info("{} dn '{}' by '{}' before {} after {}", operation, uid.getUid(), subject, before, after);
    }
}
