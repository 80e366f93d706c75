package org.braledex.openam.sm.file;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openam.sm.SmsDn;

/**
 * Lists the realms held in the configuration files, from their second files under the realms folder.
 */
public class RealmHandler {

    private final ConfigFileId realmsId;
    private final ConfigFileSystemHandler configFileSystemHandler;

    public RealmHandler(String baseDn, ConfigFileSystemHandler configFileSystemHandler) {
        this.realmsId = SmsEntryUidTransformer.toRealmConfigFileId(SmsDn.create(baseDn));
        this.configFileSystemHandler = configFileSystemHandler;
    }

    /**
     * The DNs of every realm below the base DN.
     */
    public Set<String> getRealms() throws IOException {
        return configFileSystemHandler.readConfigEntityInstances(realmsId)
                .map(entity -> entity.metadata.uid)
                .collect(Collectors.toSet());
    }
}
