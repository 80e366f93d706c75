package org.braledex.openam.sm.file;

import org.braledex.openam.sm.SmsDn;

/**
 * Names the second file of a realm, kept under the realms folder so that the realms can be listed.
 */
public final class SmsEntryUidTransformer {

    static final String REALMS_FOLDER = "realms";

    private SmsEntryUidTransformer() {
    }

    public static ConfigFileId toRealmConfigFileId(SmsDn realmDn) {
        return realmDn.toConfigFileId().under(REALMS_FOLDER);
    }
}
