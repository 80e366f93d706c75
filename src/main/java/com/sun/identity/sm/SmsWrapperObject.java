/*
 * Routes SMS configuration reads, writes and searches between an LDAP-backed object, a writable
 * file-based object and a read-only baseline file object. A system property read at construction
 * decides whether the two file objects are built. The file objects resolve property expressions
 * from environment variables, system properties and am.data.dir, which is bound to each tree's own
 * base directory. Each read, create, modify and delete goes to LDAP when file based configuration
 * is off, when the entry is not in the default data store, or when its DN names an LDAP-only
 * service; otherwise it goes to files. Writes may also be mirrored into LDAP. Searches merge
 * baseline, file and, in some cases, LDAP results, and in duplicate-write mode differences between
 * LDAP and file data are passed to a changes logger.
 */
package com.sun.identity.sm;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.iplanet.am.util.SystemProperties;
import com.iplanet.services.ldap.LDAPServiceException;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.setup.AMSetupServlet;
import com.sun.identity.sm.ldap.SMSLdapObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.directory.ModificationItem;

import org.braledex.config.resolvers.ChainedPropertyResolver;
import org.braledex.config.resolvers.PropertyResolvers;
import org.braledex.config.resolvers.SubstitutionException;
import org.braledex.config.resolvers.SubstitutionService;
import org.braledex.config.util.JsonValuePropertyEvaluator;
import org.braledex.guice.core.InjectorHolder;
import org.braledex.json.JsonValue;
import org.braledex.openam.homedirectory.AMHomeDirectoryService;
import org.braledex.openam.services.datastore.DataStoreId;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.openam.sm.DnUtils;
import org.braledex.openam.sm.EmptySmsObject;
import org.braledex.openam.sm.FileBasedSmsObject;
import org.braledex.openam.sm.SmsDn;
import org.braledex.openam.sm.file.PropertySubstitution;
import org.braledex.openam.sm.file.PropertySubstitutionFactory;
import org.braledex.openam.sm.file.SmsFileSystemException;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the LDAP SMS object and, when file based configuration is enabled, a file based SMS object and a
 * read-only baseline SMS object. Each call is directed to LDAP or to the files depending on the service and
 * data store of the entry; searches aggregate the results of all sources.
 */
public class SmsWrapperObject implements SMSObject {

    /**
     * An empty sms object for when no other object type is available.
     */
    public static final EmptySmsObject EMPTY_SMS_OBJECT = new EmptySmsObject();
    private final Logger logger = LoggerFactory.getLogger(SmsWrapperObject.class);
    /**
     * Created in init from the root suffix and used only when duplicate writes are on, to record
     * how LDAP and file results differ.
     */
    private SmsChangesLogger smsChangesLogger;

    /**
     * Read on every call through isFileBasedConfigEnabled rather than cached, so a later change to
     * this property changes how later calls are routed.
     */
    private static final String SMS_OBJECT_FILEBASED_ENABLED = "com.sun.identity.sm.sms_object_filebased_enabled";
    // When file based configuration is enabled, this property controls whether realm and services entries are
    // also written to LDAP (embedded). If absent, they are kept in files only.
    private static final String FILEBASED_EMBEDDED_ENABLED = "com.sun.identity.sm.filebased_embedded_enabled";
    /**
     * When true, every write routed to files is repeated in LDAP, and file reads and searches also
     * query LDAP so the two can be compared and logged.
     */
    private static final String SMS_OBJECT_DUPLICATE_WRITES = "com.sun.identity.sm.sms_object_duplicate_writes";
    /**
     * The value may be a "classpath:" resource, a URI with a scheme, or a plain filesystem path;
     * when unset, the home directory's baseline services directory is used.
     */
    private static final String BASELINE_PATH_PROPERTY = "org.braledex.am.sms.fbc_baseline_path";
    /**
     * Bound in each substitution service to the absolute base path of the tree being read, so file
     * content can refer to its own directory.
     */
    public static final String DATA_DIR_PROPERTY_NAME = "am.data.dir";
    /**
     * Built as a new SMSLdapObject by the no-argument constructor; the test constructor takes
     * whatever it is given, hence the null checks below.
     */
    private SMSObject smsLdapObject;
    /**
     * Null when file based configuration was off at construction; it is only used on paths that
     * require that mode.
     */
    private SMSObject smsFileBasedObject;
    /**
     * Null when file based configuration was off at construction; EMPTY_SMS_OBJECT when no
     * baseline directory exists or when built by the test constructor.
     */
    private SMSObject baselineSmsObject;
    /**
     * Loaded once when the class is initialised; a DN that contains any of these services is kept
     * in LDAP even in file based mode.
     */
    private static final Set<String> ldapServices = FileBasedConfigServiceList.getLdapServices();
    /**
     * Taken from the Guice injector in init, so the injector must already be set up; subEntries
     * uses it to list every data store id.
     */
    private DataStoreLookup dataStoreLookup;
    /**
     * Null until the first call of isFbcWithoutEmbeddedEnabled; it is static, so the result is
     * shared by all instances and the properties are not read again.
     */
    private static Boolean isFbcWithoutEmbeddedEnabled = null;


    /**
     * Always creates the LDAP object; in file based mode it also builds the file object rooted at
     * the configuration directory and the baseline object. The third FileBasedSmsObject argument
     * is true exactly when no baseline was found.
     */
    public SmsWrapperObject() throws SMSException {

        if (isFileBasedConfigEnabled()) {
            final Path basePath = Path.of(AMSetupServlet.getConfigurationFileDirectory());
            final PropertySubstitutionFactory substitutionFactory = new FbcPropertySubstitutionFactory();
            // The baseline gets its own substitution from the same factory for its own base path,
            // so am.data.dir resolves differently in each tree.
            final PropertySubstitution substitution = substitutionFactory.forBasePath(basePath);
            final SMSObject baselineSmsObject;
            try {
                baselineSmsObject = getBaselineSmsObject(substitutionFactory);
            } catch (URISyntaxException e) {
                // Only the conversion of a classpath resource URL to a URI throws
                // URISyntaxException; it is wrapped so the constructor reports a single exception
                // type.
                throw new SMSException("Unknown exception when getting baseline",
                        e, "sms-UNKNOWN_EXCEPTION_OCCURED");
            }
            // Identity comparison is enough because getBaselineSmsObject returns the shared
            // EMPTY_SMS_OBJECT instance when no baseline exists.
            init(new SMSLdapObject(), new FileBasedSmsObject(getRootSuffix(),
                    basePath, baselineSmsObject == EMPTY_SMS_OBJECT, substitution), baselineSmsObject);
        } else {
            // File and baseline fields stay null, so as long as the property remains false every
            // method reaches LDAP only.
            init(new SMSLdapObject(), null, null);
        }
    }

    /**
     * If the baseline path can be found we create a file based SMS object to read the baseline config.
     * Otherwise, we just instantiate an empty object. FileBasedSmsObject is chosen because it does everything we want
     * our implementation to do in terms of file extensions, traversal etc. but we want this in read-only mode.
     */
    private SMSObject getBaselineSmsObject(PropertySubstitutionFactory substitution)
            throws SMSException, URISyntaxException {
        // The classpath test must come first because "classpath:x" also matches the generic scheme
        // pattern. For example, "classpath:fbc/base" becomes the resource "fbc/base",
        // "file:/opt/base" is parsed as a URI, and "/opt/base" is used as a path.
        final String systemBasePath = SystemProperties.get(BASELINE_PATH_PROPERTY,
                AMHomeDirectoryService.getHomeDirectory().getBaselineServicesDir());
        Path basePath;
        if (systemBasePath.matches("classpath:.+")) {
            URL resource = SmsWrapperObject.class.getClassLoader().getResource(
                    stripClasspathPrefix(systemBasePath));
            if (resource != null) {
                basePath = Path.of(resource.toURI());
            } else {
                // A classpath resource that cannot be found is handled like a missing directory
                // and yields the empty object.
                basePath = null;
            }
        } else if (systemBasePath.matches("\\w+:.+")) {
            // Probably a URI specification of the path, e.g. "file:/path/to/resource"
            basePath = Path.of(URI.create(systemBasePath));
        } else {
            // Plain file path
            basePath = Path.of(systemBasePath);
        }
        // A missing resource or a nonexistent path gives EMPTY_SMS_OBJECT. A found baseline is
        // opened with false as the third argument, unlike the main file object, whose value
        // depends on the baseline.
        return basePath!=null && Files.exists(basePath)
                ? new FileBasedSmsObject(getRootSuffix(), basePath, false, substitution.forBasePath(basePath))
                : EMPTY_SMS_OBJECT;
    }

    private String stripClasspathPrefix(String systemBasePath) {
        // replaceFirst takes a regex, but "classpath:" has no special characters, so it strips
        // exactly the prefix that the caller's pattern matched.
        return systemBasePath.replaceFirst("classpath:", "");
    }

    /**
     * Uses the empty baseline, so file reads that find nothing return the empty object's result
     * and searches add nothing from a baseline.
     */
    @VisibleForTesting
    public SmsWrapperObject(SMSLdapObject smsLdapObject, FileBasedSmsObject smsFileBasedObject) throws SMSException {
        init(smsLdapObject, smsFileBasedObject, EMPTY_SMS_OBJECT);
    }

    /**
     * Shared by both constructors; if getRootSuffix throws, construction fails before the changes
     * logger and data store lookup are set.
     */
    private void init(SMSLdapObject smsLdapObject, FileBasedSmsObject smsFileBasedObject,
            SMSObject baselineSmsObject)
            throws SMSException {

        logger.debug("creating SMS wrapper object");
        this.smsLdapObject = smsLdapObject;
        this.smsFileBasedObject = smsFileBasedObject;
        this.baselineSmsObject = baselineSmsObject;
        smsChangesLogger = new SmsChangesLogger(getRootSuffix());
        dataStoreLookup = InjectorHolder.getInstance(DataStoreLookup.class);
    }

    /**
     * Whether filebased configuration is enabled in the current system
     *
     * @return Whether filebased configuration is enabled in the current system
     */
    public static boolean isFileBasedConfigEnabled() {
        // Defaults to false, so file based configuration must be switched on explicitly.
        return SystemProperties.getAsBoolean(SMS_OBJECT_FILEBASED_ENABLED, false);
    }

    /**
     * True only when file based configuration is on and the embedded property is false or absent.
     * In that mode realm and services entries are kept in files only.
     */
    public static boolean isFbcWithoutEmbeddedEnabled() {
        if(isFbcWithoutEmbeddedEnabled == null) {
            isFbcWithoutEmbeddedEnabled = !SystemProperties.getAsBoolean(FILEBASED_EMBEDDED_ENABLED, false)
                    && isFileBasedConfigEnabled();
        }
        return isFbcWithoutEmbeddedEnabled;
    }

    /**
     * Read on every call, so it can change between a write and the read that follows it.
     */
    private boolean isDuplicateWrites() {
        return SystemProperties.getAsBoolean(SMS_OBJECT_DUPLICATE_WRITES, false);
    }

    /**
     * Returns false as soon as any LDAP-only service appears in the DN; if that set is empty,
     * every DN counts as file based.
     */
    private boolean isFileBasedConfigService(String dn) {
        for (String service : ldapServices) {
            if (DnUtils.dnContainsService(dn, service)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the entry is read from and written to files rather than LDAP: file based configuration is
     * enabled, the entry belongs to a file based config service and to the default data store.
     */
    private boolean isFileBasedReadWrite(SmsEntryUid uid) {
        // Used only by entryExists; read, create, modify and delete apply the same three tests,
        // spread over two branches.
        return isFileBasedConfigEnabled() && isFileBasedConfigService(uid.getUid()) && isDefaultDataStore(uid);
    }

    /**
     * The filesystem-only behaviour only applies to the default data store.
     */
    private boolean isDefaultDataStore(SmsEntryUid uid) {
        // DEFAULT is the receiver of equals, so a null result from the mapping counts as a
        // non-default store instead of throwing.
        return DataStoreId.DEFAULT.equals(uid.map(LdapSmsEntryUid.class, LdapSmsEntryUid::getDataStoreId));
    }

    @Override
    public Map<String, Set<String>> read(SSOToken token, SmsEntryUid uid) throws SMSException, SSOException {

        logger.debug("reading SMS wrapper object: {}", uid.getUid());

        // The first branch sends to LDAP any entry when file mode is off or when the data store is
        // not the default; the second branch sends LDAP-only services; only what remains reaches
        // the files.
        if (smsLdapObject != null && (!isFileBasedConfigEnabled() || !isDefaultDataStore(uid))) {
            return smsLdapObject.read(token, uid);
        } else if (smsLdapObject != null && !isFileBasedConfigService(uid.getUid())) {
            return smsLdapObject.read(token, uid);
        } else {
            // The file copy wins when present; for example, an entry shipped only in the baseline
            // and never written is served from the baseline, and once it is written the file
            // version is returned.
            Map<String, Set<String>> file = smsFileBasedObject.read(token, uid);
            // Fall back to baseline when the files have no entry
            if (file == null) {
                file = baselineSmsObject.read(token, uid);
            }
            // The LDAP result is only compared and logged; the caller always receives the file or
            // baseline result.
            if (isDuplicateWrites()) {
                // check what ldap has
                Map<String, Set<String>> ldap = smsLdapObject.read(token, uid);
                smsChangesLogger.logChanges("read", uid, ldap, file);
            }
            return file;
        }
    }

    @Override
    public void create(SSOToken token, SmsEntryUid uid, Map attributes)
            throws SMSException, SSOException {

        logger.debug("creating SMS wrapper object attribute: {}", uid.getUid());

        if (smsLdapObject != null && (!isFileBasedConfigEnabled() || !isDefaultDataStore(uid))) {
            smsLdapObject.create(token, uid, attributes);
        } else if (smsLdapObject != null && !isFileBasedConfigService(uid.getUid())) {
            smsLdapObject.create(token, uid, attributes);
        } else {
            // The file is written first, so if the LDAP mirror below throws, the file change
            // remains in place.
            smsFileBasedObject.create(token, uid, attributes);
            // Example: duplicate writes off, embedded mode on, and a realm or services DN: the
            // entry is created in files and in LDAP. With the embedded property absent, it is
            // created in files only.
            if (smsLdapObject != null && (isDuplicateWrites() ||
                    // embedded and create org-related data into ldap
                    !isFbcWithoutEmbeddedEnabled()
                            && (DnUtils.isRealmDn(uid.getUid()) || DnUtils.isServicesDn(uid.getUid())))) {
                smsLdapObject.create(token, uid, attributes);
            }
        }
    }

    @Override
    public void modify(SSOToken token, SmsEntryUid uid,
                       ModificationItem[] mods) throws SMSException, SSOException {

        logger.debug("modifying SMS wrapper object attribute: {}", uid.getUid());

        if (smsLdapObject != null && (!isFileBasedConfigEnabled() || !isDefaultDataStore(uid))) {
            smsLdapObject.modify(token, uid, mods);
        } else if (smsLdapObject != null && !isFileBasedConfigService(uid.getUid())) {
            smsLdapObject.modify(token, uid, mods);
        } else {
            smsFileBasedObject.modify(token, uid, mods);
            // Unlike create, only realm DNs are mirrored here; services DNs are modified in files
            // alone unless duplicate writes are on.
            if (smsLdapObject != null && (isDuplicateWrites() ||
                    // embedded and modify organization data persisted into ldap
                    !isFbcWithoutEmbeddedEnabled()
                            && (DnUtils.isRealmDn(uid.getUid())))) {
                smsLdapObject.modify(token, uid, mods);
            }
        }
    }

    @Override
    public void delete(SSOToken token, SmsEntryUid uid)
            throws SMSException, SSOException {

        logger.debug("deleting SMS wrapper object attribute: {}", uid.getUid());

        if (smsLdapObject != null && (!isFileBasedConfigEnabled() || !isDefaultDataStore(uid))) {
            smsLdapObject.delete(token, uid);
        } else if (smsLdapObject != null && !isFileBasedConfigService(uid.getUid())) {
            smsLdapObject.delete(token, uid);
        } else {
            // Deletion runs LDAP first, the reverse of create and modify; if the LDAP delete
            // throws, the file entry is kept.
            if (smsLdapObject != null && (isDuplicateWrites() ||
                    // embedded and org-related persisted into ldap
                    !isFbcWithoutEmbeddedEnabled()
                            && DnUtils.isRealmDn(uid.getUid()))) {
                smsLdapObject.delete(token, uid);
            }
            smsFileBasedObject.delete(token, uid);
        }
    }

    @Override
    public Set<String> searchSubOrgNames(SSOToken token, SmsEntryUid uid,
            String filter, int numOfEntries, boolean sortResults,
            boolean ascendingOrder, boolean recursive) throws SMSException,
            SSOException {

        logger.debug("searching SMS wrapper object sub org names: {}", uid.getUid());

        // The three calls are passed as lambdas so performSearch decides which sources actually
        // run.
        return performSearch("searchSubOrgNames", token, uid,
                () -> smsLdapObject.searchSubOrgNames(token, uid, filter, numOfEntries, sortResults, ascendingOrder,
                        recursive),
                () -> smsFileBasedObject.searchSubOrgNames(token, uid, filter, numOfEntries, sortResults, ascendingOrder,
                        recursive),
                () -> baselineSmsObject.searchSubOrgNames(token, uid, filter, numOfEntries, sortResults, ascendingOrder,
                        recursive));
    }

    /**
     * Like a Supplier, but able to throw the checked SMSException and SSOException raised by SMS
     * calls.
     */
    @FunctionalInterface
    private interface SearchFunction<T> {
        Set<T> apply() throws SMSException, SSOException;
    }

    /**
     * In file based mode, results are merged as baseline, then file, then LDAP into an
     * insertion-ordered set, so duplicates collapse and the first position seen is kept. Otherwise
     * only the LDAP call runs.
     */
    private <T> Set<T> performSearch(String name,
                            SSOToken token, SmsEntryUid uid,
                            SearchFunction<T> ldapCall,
                            SearchFunction<T> fileCall,
                            SearchFunction<T> baselineCall) throws SMSException, SSOException {
        if (isFileBasedConfigEnabled()) {
            Set<T> results = new LinkedHashSet<>();
            results.addAll(baselineCall.apply());
            final Set<T> file = fileCall.apply();
            results.addAll(file);

            // Search ldap only for non file based services, existing services entries or other data stores
            Set<T> ldap = Collections.emptySet();
            if (smsLdapObject != null) {
                // Uids that are not LDAP uids are treated as belonging to the default data store.
                final DataStoreId dataStoreId = uid.mapOrElse(LdapSmsEntryUid.class, LdapSmsEntryUid::getDataStoreId,
                        DataStoreId.DEFAULT);
                final SmsDn smsDn = SmsDn.create(uid.getUid());
                // LDAP is always searched for LDAP-only services and for a services DN that
                // already exists in LDAP. For example, a default-store DN of a file based service
                // that is not a services DN never reaches LDAP.
                final boolean isForcedLdapSearch = !isFileBasedConfigService(uid.getUid())
                        || (smsDn.isServicesDn() && smsLdapObject.entryExists(token, uid));
                if (isForcedLdapSearch || (!dataStoreId.equals(DataStoreId.DEFAULT)
                        && smsLdapObject.entryExists(token, uid))) {
                    ldap = ldapCall.apply();
                    results.addAll(ldap);
                }
            }
            // Logging is limited to file based service DNs, even when LDAP was searched for
            // another reason.
            if (isDuplicateWrites() && isFileBasedConfigService(uid.getUid())) {
                smsChangesLogger.logChanges(name, uid, ldap, file);
            }
            return results;
        } else {
            return ldapCall.apply();
        }
    }

    @Override
    public Set<String> searchOrganizationNames(SSOToken token, SmsEntryUid uid,
            int numOfEntries, boolean sortResults, boolean ascendingOrder,
            String serviceName, String attrName, Set values)
            throws SMSException, SSOException {

        logger.debug("searching SMS wrapper object org names: {}", uid.getUid());

        return performSearch("searchOrganizationNames", token, uid,
                () -> smsLdapObject.searchOrganizationNames(token, uid, numOfEntries, sortResults, ascendingOrder,
                        serviceName, attrName, values),
                () -> smsFileBasedObject.searchOrganizationNames(token, uid, numOfEntries, sortResults, ascendingOrder,
                        serviceName, attrName, values),
                () -> baselineSmsObject.searchOrganizationNames(token, uid, numOfEntries, sortResults, ascendingOrder,
                        serviceName, attrName, values));
    }

    @Override
    public Set<String> subEntries(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries,
            boolean sortResults, boolean ascendingOrder) throws SMSException, SSOException {

        logger.debug("searching SMS wrapper object sub entries: {}", uid.getUid());

        // search the services DN in every data store
        final Set<SmsEntryUid> entriesToSearch;
        // A services DN is expanded to one uid per data store when the amDataStoreService entry
        // exists; each one then goes through performSearch, so non-default stores can reach LDAP.
        if (SmsDn.create(uid.getUid()).isServicesDn() && amDataStoreServiceExists(token)) {
            entriesToSearch = dataStoreLookup.getAllIds().stream()
                    .map(s -> LdapSmsEntryUid.of(uid.getUid(), s))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        } else {
            entriesToSearch = Collections.singleton(uid);
        }

        Set<String> searchResults = new LinkedHashSet<>();

        // Results from all stores are collected in one insertion-ordered set, so a name found in
        // several stores appears once.
        for (SmsEntryUid searchUid : entriesToSearch) {
            searchResults.addAll(performSearch("subEntries", token, searchUid,
                    () -> smsLdapObject.subEntries(token, searchUid, filter, numOfEntries, sortResults, ascendingOrder),
                    () -> smsFileBasedObject.subEntries(token, searchUid, filter, numOfEntries, sortResults, ascendingOrder),
                    () -> baselineSmsObject.subEntries(token, uid, filter, numOfEntries, sortResults, ascendingOrder)));
        }
        return searchResults;
    }

    @Override
    public Set<String> schemaSubEntries(SSOToken token, SmsEntryUid uid, String filter,
            String sidFilter, int numOfEntries, boolean sortResults,
            boolean ascendingOrder) throws SMSException, SSOException {

        logger.debug("searching SMS wrapper object schema sub entries: {}", uid.getUid());

        return performSearch("schemaSubEntries", token, uid,
                () -> smsLdapObject.schemaSubEntries(token, uid, filter, sidFilter, numOfEntries, sortResults,
                        ascendingOrder),
                () -> smsFileBasedObject.schemaSubEntries(token, uid, filter, sidFilter, numOfEntries, sortResults,
                        ascendingOrder),
                () -> baselineSmsObject.schemaSubEntries(token, uid, filter, sidFilter, numOfEntries, sortResults,
                        ascendingOrder));
    }

    @Override
    public Set<String> search(SSOToken token, SmsEntryUid uid, String filter,
            int numOfEntries, int timeLimit, boolean sortResults,
            boolean ascendingOrder) throws SMSException, SSOException {

        logger.debug("searching SMS wrapper object: {}", uid.getUid());

        return performSearch("search", token, uid,
                () -> smsLdapObject.search(token, uid, filter, numOfEntries, timeLimit, sortResults, ascendingOrder),
                () -> smsFileBasedObject.search(token, uid, filter, numOfEntries, timeLimit, sortResults, ascendingOrder),
                () -> baselineSmsObject.search(token, uid, filter, numOfEntries, timeLimit, sortResults, ascendingOrder));
    }

    @Override
    public CloseableIterator<SMSDataEntry> search(SSOToken token, SmsEntryUid uid, String filter,
            int numOfEntries, int timeLimit, boolean sortResults,
            boolean ascendingOrder, Set<String> excludes)
            throws SMSException, SSOException {

        logger.debug("searching SMS wrapper object: {}", uid.getUid());

        Iterator<SMSDataEntry> smsLdapEntries = Collections.emptyIterator();
        // This LDAP search happens before the mode check and only needs the entry to exist in
        // LDAP. Unlike performSearch, it ignores the data store and the LDAP-only service list.
        if (smsLdapObject != null && smsLdapObject.entryExists(token, uid)) {
            smsLdapEntries = smsLdapObject.search(token, uid, filter, numOfEntries, timeLimit,
                    sortResults, ascendingOrder, excludes);
        }

        if (isFileBasedConfigEnabled()) {
            // A list rather than a set, so entries found in more than one source are all kept, in
            // the order baseline, file, LDAP. Every source iterator is drained into memory.
            List<SMSDataEntry> allEntries = Lists.newArrayList();

            // iterate through baseline entries
            Iterator<SMSDataEntry> baseEntries = baselineSmsObject.search(token, uid, filter, numOfEntries,
                    timeLimit, sortResults, ascendingOrder, excludes);
            allEntries.addAll(Lists.newArrayList(baseEntries));

            // iterate through filebased entries
        	Iterator<SMSDataEntry> smsFileEntries = smsFileBasedObject.search(token, uid, filter,
        	        numOfEntries, timeLimit, sortResults, ascendingOrder, excludes);
        	ArrayList<SMSDataEntry> fileEntries = Lists.newArrayList(smsFileEntries);
        	allEntries.addAll(fileEntries);
        	ArrayList<SMSDataEntry> ldapEntries = Lists.newArrayList(smsLdapEntries);
        	allEntries.addAll(ldapEntries);
        	// The comparison covers only LDAP and file entries; baseline entries are not logged.
        	if (isDuplicateWrites()) {
                smsChangesLogger.logChanges("searchSMSDataEntry", uid,
                        ldapEntries, fileEntries);
        	}
            return CloseableIterators.wrap(allEntries.iterator());
        }
        // Outside file based mode, the LDAP iterator is returned as it is, or an empty one when
        // the entry is absent from LDAP.
        return CloseableIterators.wrap(smsLdapEntries);
    }

    /**
     * @return true if an entry exists for the <code>uid</code> supplied, false otherwise.
     */
    @Override
    public boolean entryExists(SSOToken token, SmsEntryUid uid) {

        logger.debug("entryExists SMS wrapper object: {}", uid.getUid());

        // LDAP decides unless the entry is read from and written to files; in that case the
        // baseline is consulted only when the file object reports no entry.
        if (smsLdapObject != null && !isFileBasedReadWrite(uid)) {
            return smsLdapObject.entryExists(token, uid);
        } else {
        	return smsFileBasedObject.entryExists(token, uid) || baselineSmsObject.entryExists(token, uid);
        }
    }

    /**
     * Registers a callback handler
     */
    @Override
    public void registerCallbackHandler(SMSObjectListener changeListener)
            throws SMSException {

        // The listener is registered with LDAP and the writable file object; the baseline object
        // is never given one.
        if (smsLdapObject != null) {
            smsLdapObject.registerCallbackHandler(changeListener);
        }
        if (smsFileBasedObject != null) {
            smsFileBasedObject.registerCallbackHandler(changeListener);
        }
    }

    /**
     * De-registers the existing callback handler
     */
    @Override
    public void deregisterCallbackHandler() {

        if (smsLdapObject != null) {
            smsLdapObject.deregisterCallbackHandler();
        }
        if (smsFileBasedObject != null) {
            smsFileBasedObject.deregisterCallbackHandler();
        }
    }

    /**
     * Returns the root suffix
     *
     * @return root suffix
     */
    @Override
    public String getRootSuffix() throws SMSException {
        try {
            // The root suffix comes from RootSuffixProvider, and its LDAPServiceException is
            // turned into an SMSException with this error key.
            return RootSuffixProvider.getLdapRootSuffix();
        } catch (LDAPServiceException e) {
            throw new SMSException(e, "sms-UNEXPECTED_LDAP_EXCEPTION");
        }
    }

    /**
     * Shuts down the LDAP SMS object.
     */
    @Override
    public void shutdown() {
        // Only the LDAP object is shut down; the file and baseline objects receive no call.
        if (smsLdapObject != null) {
            smsLdapObject.shutdown();
        }
    }

    private boolean amDataStoreServiceExists(SSOToken token) throws SSOException, SMSException {
        // Passes through this class's entryExists, so the usual routing applies and the entry may
        // be looked up in files and the baseline rather than LDAP.
        SmsEntryUid uid = LdapSmsEntryUid.of("ou=amDataStoreService,ou=services," + this.getRootSuffix());
        return entryExists(token, uid);
    }

    /**
     * Evaluates property expressions in a JSON value read from a file, with inline coercion
     * resolved against that file's parent directory.
     */
    private static class FbcPropertySubstitution implements PropertySubstitution {

        private final SubstitutionService substitutionService;

        public FbcPropertySubstitution(final SubstitutionService substitutionService) {
            this.substitutionService = substitutionService;
        }

        @Override
        public JsonValue substitute(Path path, JsonValue json) {
            try {
                final JsonValuePropertyEvaluator jsonValuePropertyEvaluator =
                        new JsonValuePropertyEvaluator(substitutionService,
                                ImmutableList.of(
                                        JsonValuePropertyEvaluator.inlineCoercionFunction(path.getParent())));
                return jsonValuePropertyEvaluator.evaluate(json, true);
            } catch (SubstitutionException e) {
                // substitute declares no checked exceptions, so the failure is rethrown as
                // SmsFileSystemException with the path added for context.
                throw new SmsFileSystemException("There was a problem evaluating the property substitution for path "
                        + path, e);
            }
        }
    }

    /**
     * Each call builds a separate substitution service, so every tree gets its own binding for
     * am.data.dir.
     */
    public static class FbcPropertySubstitutionFactory implements PropertySubstitutionFactory {

        @Override
        public PropertySubstitution forBasePath(final Path basePath) {
            // The resolvers are chained in this order: environment variables, system properties,
            // then the single am.data.dir entry set to the absolute base path.
            final SubstitutionService substitutionService = new SubstitutionService(
                    PropertyResolvers.bootstrapPropertyResolver("am", ChainedPropertyResolver.of(
                            PropertyResolvers.environmentVariablePropertyResolver(),
                            PropertyResolvers.systemPropertyResolver(),
                            PropertyResolvers.singletonPropertyResolver(DATA_DIR_PROPERTY_NAME,
                                    basePath.toAbsolutePath().toString()))
                    ));
            return new FbcPropertySubstitution(substitutionService);
        }
    }
}
