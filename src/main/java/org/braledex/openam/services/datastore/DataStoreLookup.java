package org.braledex.openam.services.datastore;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.sm.LdapSmsEntryUid;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SMSObject;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Finds the data stores that hold configuration: the default one, and one for each sub-configuration of the
 * data store service's global configuration.
 */
@Singleton
public class DataStoreLookup {

    private static final String DATA_STORES = "ou=default,ou=GlobalConfig,ou=1.0,ou=amDataStoreService,ou=services,";

    private final Provider<SMSObject> smsObject;
    private final SSOTokenManager tokenManager;

    @Inject
    public DataStoreLookup(Provider<SMSObject> smsObject, SSOTokenManager tokenManager) {
        this.smsObject = smsObject;
        this.tokenManager = tokenManager;
    }

    /**
     * The ids of every data store, the default one first.
     */
    public Set<DataStoreId> getAllIds() throws SMSException, SSOException {
        SMSObject store = smsObject.get();
        Set<DataStoreId> ids = new LinkedHashSet<>();
        ids.add(DataStoreId.DEFAULT);
        store.subEntries(tokenManager.getAdminToken(), LdapSmsEntryUid.of(DATA_STORES + store.getRootSuffix()), "*",
                0, false, false).forEach(name -> ids.add(DataStoreId.of(name)));
        return ids;
    }
}
