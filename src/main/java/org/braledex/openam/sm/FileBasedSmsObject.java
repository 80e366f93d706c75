/*
 * Stores service management configuration as files under a base directory, turning the LDAP-style
 * entry identifiers and attribute maps of the SMSObject contract into config entities through a
 * ConfigFileSystemHandler and a ConfigEntityConverter. Each operation parses the uid into an
 * SmsDn. Schema and plugin-schema DNs are served from the in-memory SchemaMemory store, and every
 * other DN is read from or written to its entity file. Create, modify and delete change the files
 * first, then audit, then notify a listener that is looked up lazily once the server reports
 * itself configured. Searches load entities, convert each to an LDAP Entry and match it against a
 * parsed LDAP Filter. An optional file-system watcher, switched on by a system property, passes
 * outside file changes to a registered callback handler.
 */
package org.braledex.openam.sm;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.iplanet.am.util.SystemProperties;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.setup.AMSetupServlet;
import com.sun.identity.sm.CloseableIterator;
import com.sun.identity.sm.CloseableIterators;
import com.sun.identity.sm.SMSDataEntry;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SMSNotificationManager;
import com.sun.identity.sm.SMSObject;
import com.sun.identity.sm.SMSObjectListener;
import com.sun.identity.sm.SmsEntryUid;
import com.sun.identity.sm.ldap.SMSLdapUtils;

import io.vavr.control.Either;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.auditors.SMSAuditor;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.sm.file.ConfigEntity;
import org.braledex.openam.sm.file.ConfigFileId;
import org.braledex.openam.sm.file.ConfigFileRealmUtilities;
import org.braledex.openam.sm.file.ConfigFileSystemHandler;
import org.braledex.openam.sm.file.PropertySubstitution;
import org.braledex.openam.sm.file.RealmHandler;
import org.braledex.openam.sm.file.SmsEntryUidTransformer;
import org.braledex.openam.sm.file.SmsFileSystemException;
import org.braledex.openam.sm.file.converter.ConfigEntityConverter;
import org.braledex.openam.sm.file.converter.SchemaResolver;
import org.braledex.openam.sm.file.converter.ServiceSchemaProvider;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.TreeMapEntry;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines a file-based implementation of the SMSObject API.
 */
public class FileBasedSmsObject implements SMSObject {
    /**
     * Object class given to the root-suffix entry when ensureRootRealmExists creates it.
     */
    public static final String DOMAIN = "domain";

    private static final String OBJECT_CLASS = "objectclass";
    private static final String TOP = "top";

    /**
     * Prefix with a trailing comma, prepended to the root suffix to form the base DN; a suffix
     * "dc=example,dc=com" gives "ou=services,dc=example,dc=com".
     */
    private static final String OU_SERVICES = "ou=services,";
    private static final String SUN_SERVICE_COMPONENT = "sunServiceComponent";
    private static final String ORGANIZATIONAL_UNIT = "organizationalunit";

    /**
     * Error code used for every modify failure, whether from reading modification values or from
     * an unknown operation.
     */
    private static final String CANNOT_MODIFY = "sms-entry-cannot-modify";

    private final Logger logger = LoggerFactory.getLogger(FileBasedSmsObject.class);
    /**
     * Single gateway to the configuration files, shared with the realm handler and with the schema
     * resolver inside the converter.
     */
    private final ConfigFileSystemHandler configFileSystemHandler;
    private final RealmHandler realmHandler;
    /**
     * Translates between stored config entities and the attribute maps that callers read and
     * write.
     */
    private final ConfigEntityConverter configEntityConverter;

    /**
     * Manage listener callback registration using an atomic reference to hold the instance once initialised.
     */
    private final AtomicReference<SMSObjectListener> smsObjectListenerReference = new AtomicReference<>();

    private final String rootSuffix;
    /**
     * Assigned only by the public constructor when the watcher flag is set, so the callback
     * methods test that flag before touching it.
     */
    private FileEventManager fileEventManager;
    /**
     * Read from a system property once per instance, defaulting to false; it decides both whether
     * the watcher starts and whether callback registration does anything.
     */
    private final boolean isFileSystemWatcherEnabled =
            SystemProperties.getAsBoolean("com.sun.identity.sm.sms_object_filesystem_watcher_enabled", false);

    /**
     * Constructs the FileBasedSmsObject.
     *
     * @param rootSuffix The root suffix for the LDAP directory
     * @param basePath The base path for the OpenAM configuration directory.
     * @param doEnsureRootRealm Whether the root realm should be created.
     * @param substitution The property substitutions to apply to configuration data
     * @throws SMSException If the file event manager could not be started.
     */
    public FileBasedSmsObject(String rootSuffix, Path basePath,
                              boolean doEnsureRootRealm, PropertySubstitution substitution) throws SMSException {
        logger.info("SMS File Based Configuration initialisation starting with suffix {}...", rootSuffix);
        this.rootSuffix = rootSuffix;
        this.configFileSystemHandler = new ConfigFileSystemHandler(basePath, substitution);
        // getBaseDn reads rootSuffix, so rootSuffix must be assigned before this line or the realm
        // handler would get a base DN built from null.
        this.realmHandler = new RealmHandler(getBaseDn(), this.configFileSystemHandler);
        // The schema provider resolves schemas through the same file handler, so schema lookups
        // and entity files share one base path.
        this.configEntityConverter = new ConfigEntityConverter(
                InjectorHolder.getInstance(SmsJsonConverterFactory.class),
                new ServiceSchemaProvider(new SchemaResolver(this.configFileSystemHandler)));

        if (isFileSystemWatcherEnabled) {
            this.fileEventManager = new ApacheAlterationMonitorFileEventManager();
            try {
                // A failure to start watching the base path aborts construction with an
                // SMSException, so no instance exists without its watcher when the flag is on.
                this.fileEventManager.start(basePath);
            } catch (IOException | FileEventManager.InvalidStateException e) {
                throw new SMSException("Failed to instantiate the FileEventManger", e,
                        "sms-filebased-cannot-start-manager");
            }
            logger.info("SMS File Based Configuration File System Notifications enabled");
        }

        // Runs last because write needs the file handler and the converter already in place.
        if (doEnsureRootRealm) {
            ensureRootRealmExists(rootSuffix);
        }

        logger.info("SMS File Based Configuration initialisation complete: for directory {}", basePath);
    }

    /**
     * Creates the root-suffix entry (domain, top) and the ou=services entry (organizationalunit,
     * top, sunServiceComponent) when their files are missing, and leaves existing files alone, so
     * repeated startups change nothing. The SSOException declared by write is wrapped in an
     * SMSException.
     */
    private void ensureRootRealmExists(String rootSuffix) throws SMSException {
        try {
            SmsDn rootDn = SmsDn.create(rootSuffix);
            if (!configFileSystemHandler.exists(rootDn.toConfigFileId())) {
                // Written with a null token, so the converter receives no session for these
                // bootstrap entries.
                write(rootDn, buildObjectClass(DOMAIN, TOP), null);
            }
            SmsDn servicesDn = SmsDn.create(OU_SERVICES + rootSuffix);
            if (!configFileSystemHandler.exists(servicesDn.toConfigFileId())) {
                write(servicesDn, buildObjectClass(ORGANIZATIONAL_UNIT, TOP, SUN_SERVICE_COMPONENT), null);
            }
        } catch (SSOException e) {
            throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
        }
    }

    /**
     * Builds a one-attribute map from objectclass to the given class names in argument order, with
     * duplicates collapsed. The map is immutable, which is fine because write copies it before
     * changing anything.
     */
    private Map<String, Set<String>> buildObjectClass(String... classes) {
        return ImmutableMap.<String, Set<String>>builder()
                .put(OBJECT_CLASS, ImmutableSet.copyOf(classes))
                .build();
    }

    /**
     * Test constructor: takes the handler and converter directly and preloads the listener
     * reference, so getSmsNotificationManager reuses that manager instead of fetching the global
     * one. It starts no watcher and creates no root realm.
     */
    @VisibleForTesting
    FileBasedSmsObject(String rootSuffix, ConfigFileSystemHandler configFileSystemHandler,
            ConfigEntityConverter configEntityConverter, SMSNotificationManager smsNotificationManager) {
        this.rootSuffix = rootSuffix;
        this.configFileSystemHandler = configFileSystemHandler;
        this.realmHandler = new RealmHandler(getBaseDn(), this.configFileSystemHandler);
        this.configEntityConverter = configEntityConverter;
        this.smsObjectListenerReference.set(smsNotificationManager);
    }

    @Override
    public Map<String, Set<String>> read(SSOToken token, SmsEntryUid uid) throws SMSException, SSOException {
        logger.trace("read dn '{}' by subject '{}'", uid.getUid(), token.getPrincipal().getName());
        // The raw uid string is parsed into an SmsDn, which decides below whether the entry is a
        // schema, a plugin schema or a file-backed entity.
        SmsDn smsDn = SmsDn.create(uid.getUid());
        return readFileData(token, smsDn);
    }

    /**
     * Chooses one of three sources. A service schema DN gets an entry built from SchemaMemory with
     * object classes top and sunService. A plugin schema DN gets the plugin schema under
     * sunPluginSchema, with ou set to the plugin schema name. Any other DN is read from its file
     * and converted. It returns null when no schema is stored or no file exists, and modify and
     * delete both accept that null.
     */
    private Map<String, Set<String>> readFileData(SSOToken token, SmsDn smsDn) throws SMSException {
        Map<String, Set<String>> attrs = null;
        if (smsDn.isSchemaDn()) {
            String serviceSchema = SchemaMemory.getServiceSchema(smsDn.getServiceName().get());
            if (serviceSchema != null) {
                attrs = Maps.newLinkedHashMap();
                Set<String> objectClasses = Sets.newLinkedHashSet(Arrays.asList(TOP, "sunService"));
                attrs.put(OBJECT_CLASS, objectClasses);
                attrs.put("ou", Collections.singleton("1.0"));
                attrs.put("sunServiceSchema", Collections.singleton(serviceSchema));
            }
        } else if (smsDn.isPluginSchemaDn()) {
            String pluginSchema = SchemaMemory.getPluginSchema(smsDn.getServiceName().get(),
                    smsDn.getInterfaceName(), smsDn.getPluginSchemaName());
            if (pluginSchema != null) {
                attrs = Maps.newLinkedHashMap();
                Set<String> objectClasses = Sets.newLinkedHashSet(Arrays.asList(TOP, "sunService"));
                attrs.put(OBJECT_CLASS, objectClasses);
                attrs.put("ou", Collections.singleton(smsDn.getPluginSchemaName()));
                attrs.put("sunPluginSchema", Collections.singleton(pluginSchema));
            }
        } else if (configFileSystemHandler.exists(smsDn.toConfigFileId())) {
            try {
                ConfigEntity configEntity = configFileSystemHandler.readConfigEntity(smsDn.toConfigFileId());
                attrs = configEntityConverter.convertToLdapAttributes(token, smsDn, configEntity);
            } catch (IOException e) {
                // Read or parse failures on an existing file are reported as an access error that
                // names the DN.
                throw new SMSException("Failed to read entity : " + smsDn, e, "sms-entry-cannot-access");
            }
        }
        return attrs;
    }

    @Override
    public void create(SSOToken token, SmsEntryUid uid, Map attributes) throws SMSException, SSOException {
        logger.debug("create dn '{}' by subject '{}'", uid.getUid(), token.getPrincipal().getName());
        logger.trace("create attributes {}", attributes);

        SmsDn smsDn = SmsDn.create(uid.getUid());
        // The entry is written before it is audited or notified, so a failed write leaves no audit
        // record and sends no notification.
        write(smsDn, attributes, token);
        // The auditor gets null as the previous attributes because the entry is new.
        SMSAuditor.newAuditor(token, uid, null).auditCreate(attributes);
        // 0: object added
        notifyListeners(uid, 0);
    }

    @Override
    public void modify(SSOToken token, SmsEntryUid uid, ModificationItem[] mods) throws SMSException, SSOException {
        logger.debug("modify dn '{}' by subject '{}'", uid.getUid(), token.getPrincipal().getName());
        logger.trace("modify mods {}", mods);

        // Applies every modification in array order to a mutable copy of the current attributes,
        // then writes the whole map once. When the entry does not exist yet the copy starts empty,
        // so a modify creates the file from the modifications alone.
        SmsDn smsDn = SmsDn.create(uid.getUid());
        // This snapshot is left untouched and handed to the auditor as the state before the
        // change.
        Map<String, Set<String>> initialAttributes = readFileData(token, smsDn);
        Map<String, Set<String>> attributes = initialAttributes != null
                ? Maps.newLinkedHashMap(initialAttributes)
                : Maps.newLinkedHashMap();

        for (ModificationItem modification : mods) {
            String attributeId = modification.getAttribute().getID();
            switch (modification.getModificationOp()) {
                case DirContext.ADD_ATTRIBUTE :
                    try {
                        // A union of the new and existing values. With existing {a,b}, adding
                        // {b,c} stores {a,b,c}; the stored set is a HashSet, so value order is not
                        // kept.
                        Set<String> concat = concat(toSet(modification), attributes.get(attributeId));
                        attributes.put(attributeId, concat);
                    } catch (NamingException e) {
                        throw new SMSException(e, CANNOT_MODIFY);
                    }
                    break;
                case DirContext.REPLACE_ATTRIBUTE :
                    try {
                        // Overwrites every existing value; a replace with no values stores an
                        // empty set rather than removing the attribute.
                        attributes.put(attributeId, toSet(modification));
                    } catch (NamingException e) {
                        throw new SMSException(e, CANNOT_MODIFY);
                    }
                    break;
                case DirContext.REMOVE_ATTRIBUTE :
                    // Removed from a copy, so the attributes read before the modify stay as they were.
                    Set<String> attributeValues = Sets.newLinkedHashSet(
                            attributes.getOrDefault(attributeId, Collections.emptySet()));
                    try {
                        // Each listed value is removed by equality, so removing {a} from {a,b}
                        // leaves {b}.
                        for (NamingEnumeration<?> all = modification.getAttribute().getAll(); all.hasMore(); ) {
                            attributeValues.remove(all.next());
                        }
                    } catch (NamingException e) {
                        throw new SMSException(e, CANNOT_MODIFY);
                    }
                    // A remove with no values deletes the attribute, as does removing its last value.
                    if (modification.getAttribute().size() == 0 || attributeValues.isEmpty()) {
                        attributes.remove(attributeId);
                    } else {
                        attributes.put(attributeId, attributeValues);
                    }
                    break;
                // An unknown operation throws before write is reached, so none of the
                // modifications in the array are stored.
                default:
                    String error = MessageFormat.format(
                            "Unknown modification of {0} modification operation {1}",
                            uid, modification.getModificationOp());
                    throw new SMSException(error, CANNOT_MODIFY);
            }
        }
        // A single write stores the result of all modifications together.
        write(smsDn, attributes, token);
        SMSAuditor.newAuditor(token, uid, initialAttributes).auditModify(mods);
        // 3: object changed
        notifyListeners(uid, 3);
    }

    /**
     * Null-tolerant union: a null argument counts as empty, and both inputs stay unchanged because
     * the values go into a new set.
     */
    private Set<String> concat(Set<String> first, Set<String> second) {
        Set<String> concat = new HashSet<>();
        if (first != null) {
            concat.addAll(first);
        }
        if (second != null) {
            concat.addAll(second);
        }
        return concat;
    }

    /**
     * Copies the attributes so that removing a schema attribute never touches the caller's map or
     * an immutable map. For a service schema DN the schema text goes only to SchemaMemory and no
     * file is written, and nothing happens at all when sunServiceSchema is absent. For a plugin
     * schema DN the plugin schema goes to SchemaMemory and the rest is still written as an entity
     * file. Other DNs are converted and written.
     */
    private void write(SmsDn smsDn, Map<String, Set<String>> attributes, SSOToken token)
            throws SMSException, SSOException {
        ConfigFileId configFileId = smsDn.toConfigFileId();
        Map<String, Set<String>> serviceAttributes = Maps.newLinkedHashMap(attributes);
        if (smsDn.isSchemaDn()) {
            Set<String> schemaXml = serviceAttributes.remove("sunServiceSchema");
            if (schemaXml != null) {
                // Only the first value of the schema set is stored.
                SchemaMemory.putServiceSchema(smsDn.getServiceName().get(), schemaXml.iterator().next());
            }
        } else {
            if (smsDn.isPluginSchemaDn()) {
                Set<String> pluginSchemaXml = serviceAttributes.remove("sunPluginSchema");
                if (pluginSchemaXml != null) {
                    SchemaMemory.putPluginSchema(smsDn.getServiceName().get(), smsDn.getInterfaceName(),
                            smsDn.getPluginSchemaName(), pluginSchemaXml.iterator().next());
                }
            }
            ConfigEntity entity = configEntityConverter.convertToEntity(smsDn, serviceAttributes, token);
            try {
                configFileSystemHandler.writeConfigEntity(configFileId, entity);
            } catch (IOException e) {
                String error = MessageFormat.format("Failed to write entity configuration: {0}", configFileId);
                // A failed file write becomes an SMSException carrying the create error code, even
                // when it happens during modify.
                throw new SMSException(error, e, "sms-entry-cannot-create");
            }
        }
    }

    private Set<String> toSet(ModificationItem modification)
            throws NamingException {
        // Each value is turned into a string with String.valueOf, and the linked set keeps arrival
        // order while dropping repeated values.
        NamingEnumeration<?> enumeration = modification.getAttribute().getAll();
        final Set<String> results = Sets.newLinkedHashSet();
        while (enumeration.hasMore()) {
            results.add(String.valueOf(enumeration.next()));
        }
        return results;
    }

    @Override
    public void delete(SSOToken token, SmsEntryUid uid)
            throws SMSException, SSOException {
        logger.debug("delete dn '{}' by subject '{}'", uid.getUid(), token.getPrincipal().getName());
        SmsDn smsDn = SmsDn.create(uid.getUid());
        // The attributes have to be read before the files are deleted, otherwise the auditor would
        // have no record of what was removed.
        Map<String, Set<String>> initialAttributes = readFileData(token, smsDn);
        try {
            ConfigFileId configFileId = smsDn.toConfigFileId();
            configFileSystemHandler.delete(configFileId);
            // A realm also has its own realm configuration file, derived from the same DN, which
            // is deleted after the entity file.
            if (smsDn.isRealmDn()) {
                configFileSystemHandler.delete(SmsEntryUidTransformer.toRealmConfigFileId(smsDn));
            }
        } catch (IOException e) {
            // The failure is logged here as well as thrown, and neither the audit nor the
            // notification below takes place.
            String error = MessageFormat.format("failed to delete sms entry {0}", uid.getUid());
            logger.error(error, e);
            throw new SMSException(error, e, "sms-entry-cannot-access");
        }
        SMSAuditor.newAuditor(token, uid, initialAttributes).auditDelete();
        // 1: object removed
        notifyListeners(uid, 1);
    }

    /**
     * Sends nothing while the server is unconfigured, because the manager lookup then returns
     * empty.
     */
    private void notifyListeners(SmsEntryUid uid, int action) {
        getSmsNotificationManager()
                .ifPresent(smsObjectListener -> smsObjectListener.objectChanged(uid, action));
    }

    private Optional<SMSObjectListener> getSmsNotificationManager() {
        if (!AMSetupServlet.isConfigured()) {
            // No notifications until the server is configured.
            return Optional.empty();
        }
        // Keeps a preset listener; otherwise it stores the global notification manager on first
        // use, and later calls reuse the stored value.
        SMSObjectListener listener = this.smsObjectListenerReference
                .updateAndGet(smsObjectListener -> smsObjectListener != null
                        ? smsObjectListener
                        : SMSNotificationManager.getInstance());
        return Optional.of(listener);
    }

    /**
     * Loads every realm DN and keeps those under the parent: all realms when the parent is the
     * base DN, otherwise the parent itself and its children. A filter of "*" keeps them all; any
     * other filter must match the first RDN value literally and case-sensitively. Filter "sales"
     * keeps "o=sales,..." but not "o=salesEU,...". The result set has no order.
     */
    @Override
    public Set<String> searchSubOrgNames(SSOToken token, SmsEntryUid uid, String filter,
            int numOfEntries, boolean sortResults, boolean ascendingOrder, boolean recursive)
            throws SMSException, SSOException {
        logger.trace("SearchSubOrgNames dn '{}' by subject '{}' with filter {} recursive {}",
                uid.getUid(), token.getPrincipal().getName(), filter, recursive);
        String parentRealmDn = uid.getUid();
        Set<String> realms = null;
        try {
            realms = realmHandler.getRealms();
        } catch (IOException e) {
            throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
        }
        // filter on sub orgs of the parentRealmDn
        realms = realms.stream()
                .filter(realmDn ->
                        getBaseDn().equals(parentRealmDn) || realmDn.equals(parentRealmDn)
                                || ConfigFileRealmUtilities.isChildRealm(parentRealmDn, realmDn))
                .filter(realmDn ->
                        filter.equals("*") || realmDn.startsWith("o=" + filter + ","))
                .collect(Collectors.toSet());
        logger.trace("SearchSubOrgNames return {} realms", realms.size());
        return realms;
    }

    @Override
    public Set<String> searchOrganizationNames(SSOToken token, SmsEntryUid uid, int numOfEntries,
                                               boolean sortResults, boolean ascendingOrder, String serviceName,
                                               String attrName, Set values) throws SMSException, SSOException {
        logger.trace("searchOrganizationNames dn '{}' by subject '{}' with serviceName {} attrName {} values {}",
                uid.getUid(), token.getPrincipal().getName(), serviceName, attrName, values);
        // The service, attribute and values are turned into an LDAP filter string by SMSLdapUtils
        // and then parsed, so each realm entity can be matched as an LDAP entry.
        Filter filter = Filter.valueOf(SMSLdapUtils.getOrganisationAttributeFilter(serviceName, attrName, values));
        String parentRealmDn = uid.getUid();
        Set<Either<IOException, String>> realmDns = null;
        // Read failures cannot be thrown from inside the lambda, so each read yields an Either:
        // left holds the IOException and right holds the entity. Lefts always pass the filter so
        // they reach the check below, while rights pass only when their converted entry matches.
        // Each surviving right is mapped to its entity's uid.
        try {
            realmDns = realmHandler.getRealms().stream()
                    .filter(realmDn ->
                            getBaseDn().equals(parentRealmDn) || realmDn.equals(parentRealmDn)
                                    || ConfigFileRealmUtilities.isChildRealm(parentRealmDn, realmDn))
                    .map(realmDn -> {
                        try {
                            return Either.<IOException, ConfigEntity>right(
                                    configFileSystemHandler.readConfigEntity(SmsDn.create(realmDn)
                                    .toConfigFileId()));
                        } catch (IOException e) {
                            return Either.<IOException, ConfigEntity>left(e);
                        }
                    })
                    .filter(either ->
                            either.isLeft()
                                || either.<Boolean>map(configEntity -> filterConfigEntry(token, filter, configEntity))
                                        .get())
                    .map(either -> either.map(configEntity -> configEntity.metadata.uid))
                    .collect(Collectors.toSet());
            // Any failed read makes the whole search fail; when several reads failed, the one
            // thrown depends on the set's iteration order.
            Optional<Either<IOException, String>> first = realmDns.stream()
                    .filter(Either::isLeft).findFirst();
            if (first.isPresent()) {
                throw first.get().getLeft();
            }
        } catch (IOException e) {
            throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
        }
        logger.trace(String.format("searchOrganizationNames dn return %d results", realmDns.size()));
        // At this point every element is a right, so get returns the realm uid.
        return realmDns.stream()
                .map(Either::get)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<String> subEntries(SSOToken token, SmsEntryUid uid, String filter,
            int numOfEntries, boolean sortResults, boolean ascendingOrder)
            throws SMSException, SSOException {
        logger.trace("subEntries dn '{}' by subject '{}' with filter {}", uid.getUid(), token.getPrincipal().getName(),
                filter);
        // Builds the name set from the files, then, when asked, sorts it into a LinkedHashSet in
        // ascending case-insensitive order; "b" and "A" come out as "A", "b".
        SmsDn smsDn = SmsDn.create(uid.getUid());
        Set<String> entries = subEntries(filter, smsDn);
        if (sortResults) {
            entries = entries.stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        logger.trace("subEntries return {} entries", entries.size());
        return entries;
    }

    /**
     * A services DN lists the service names straight from the handler. Any other DN reads all
     * entity instances under its sub-entity file id, keeps those whose DN the parent DN's
     * isParentOf accepts, and returns each one's sub-entity name, filtered by name. The DN goes
     * back to a string and then to an SmsDn because only SmsDn gives the sub-entity name.
     */
    private Set<String> subEntries(String filter, SmsDn smsDn) throws SMSException {
        ConfigFileId configFileId = smsDn.toConfigFileIdForSubEntities();
        if (smsDn.isServicesDn()) {
            try {
                return configFileSystemHandler.listServices(configFileId);
            } catch (IOException e) {
                throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
            }
        } else {
            try {
                return configFileSystemHandler.readConfigEntityInstances(configFileId)
                        .map(entity -> SmsDn.create(entity.metadata.uid))
                        .map(SmsDn::getDn)
                        .filter(smsDn.getDn()::isParentOf)
                        .map(Dn::toString)
                        .map(SmsDn::create)
                        .map(SmsDn::getSubEntityName)
                        .filter(name -> filterEntry(filter, name))
                        .collect(Collectors.toSet());
            } catch (IOException e) {
                throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
            }
        }
    }

    /**
     * Null and "*" match every name; any other filter must equal the name ignoring case, so "Abc"
     * matches "abc" while "a*" matches only the literal name "a*".
     */
    private boolean filterEntry(String filter, String name) {
        if (filter == null) {
            return true;
        }
        if ("*".equals(filter)) {
            return true;
        }
        return filter.equalsIgnoreCase(name);
    }

    /**
     * Reads the entity instances at the DN's own file id and keeps those whose sunServiceID equals
     * sidFilter exactly and whose uid is a child of the requested DN. It returns their sub-entity
     * names as an unordered set.
     */
    @Override
    public Set<String> schemaSubEntries(SSOToken token, SmsEntryUid uid, String filter, String sidFilter,
            int numOfEntries, boolean sortResults, boolean ascendingOrder)
            throws SMSException, SSOException {
        logger.trace("schemaSubEntries dn '{}' by subject '{}' with filter {} sidFilter {}",
                uid.getUid(), token.getPrincipal().getName(), filter, sidFilter);
        SmsDn smsDn = SmsDn.create(uid.getUid());
        ConfigFileId configFileId = smsDn.toConfigFileId();
        Set<String> entityNames;
        try {
            entityNames = configFileSystemHandler.readConfigEntityInstances(configFileId)
                    .filter(entity -> sidFilter.equals(entity.metadata.sunServiceID))
                    .map(configEntity -> configEntity.metadata.uid)
                    .map(SmsDn::create)
                    .filter(dn -> dn.isChildOf(smsDn))
                    .map(SmsDn::getSubEntityName)
                    .collect(Collectors.toSet());
        } catch (IOException e) {
            throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
        }
        logger.trace("schemaSubEntries return {} entityNames", entityNames.size());
        return entityNames;
    }

    /**
     * Parses the filter as LDAP, loads the configuration under the DN and keeps entities whose
     * converted entry matches. Each match is reduced to the value of the first attribute of its
     * RDN, so a uid beginning "ou=foo," yields "foo". Failures from either the file system or the
     * handler's own exception become an SMSException.
     */
    @Override
    public Set<String> search(SSOToken token, SmsEntryUid uid, String filter, int numOfEntries, int timeLimit,
            boolean sortResults, boolean ascendingOrder) throws SMSException, SSOException {
        logger.trace("search dn '{}' by subject '{}' with filter {}", uid.getUid(), token.getPrincipal().getName(),
                filter);
        logger.trace("search return 0 results");
        try {
            SmsDn smsDn = SmsDn.create(uid.getUid());
            Filter ldapFilter = Filter.valueOf(filter);
            return configFileSystemHandler.readConfig(smsDn.toConfigFileId())
                    .filter(entity -> filterConfigEntry(token, ldapFilter, entity))
                    .map(entity ->
                            SmsDn.create(entity.metadata.uid)
                                    .getDn()
                                    .rdn()
                                    .getFirstAva()
                                    .getAttributeValue()
                                    .toString())
                    .collect(Collectors.toSet());
        } catch (IOException | SmsFileSystemException e) {
            throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
        }
    }

    /**
     * Each call converts the entity to an LDAP entry with the caller's token before matching, so
     * the test sees the same attributes read would return.
     */
    private boolean filterConfigEntry(SSOToken token, Filter filter, ConfigEntity entity) {
        SmsDn entityDn = SmsDn.create(entity.metadata.uid);
        Entry entry = convertToLdapEntry(token, entity, entityDn);
        return filter.matches(entry).toBoolean();
    }

    /**
     * Like the name search, but each match becomes an SMSDataEntry with its full DN and
     * attributes. A matching entity is therefore converted twice, once to test the filter and once
     * to build the data entry.
     */
    @Override
    public CloseableIterator<SMSDataEntry> search(
            SSOToken token, SmsEntryUid uid, String filter, int numOfEntries, int timeLimit, boolean sortResults,
            boolean ascendingOrder, Set<String> excludes) throws SMSException, SSOException {
        logger.trace("search dn '{}' by subject '{}' with filter {} excludes {} ", uid.getUid(),
                token.getPrincipal().getName(), filter, excludes);
        logger.trace("search return empty iterator");
        try {
            SmsDn smsDn = SmsDn.create(uid.getUid());
            Filter ldapFilter = Filter.valueOf(filter);
            return CloseableIterators.wrap(configFileSystemHandler.readConfig(smsDn.toConfigFileId())
                    .filter(entity -> filterConfigEntry(token, ldapFilter, entity))
                    .map(entity -> {
                        SmsDn entityDn = SmsDn.create(entity.metadata.uid);
                        Map<String, Set<String>> entityAttributes =
                                configEntityConverter.convertToLdapAttributes(token, entityDn, entity);
                        return new SMSDataEntry(entityDn.getDn().toString(), entityAttributes);
                    }).iterator());
        } catch (IOException e) {
            throw new SMSException(e, "sms-UNKNOWN_EXCEPTION_OCCURED");
        }
    }


    /**
     * Converts the entity's stored form to an attribute map with the token and wraps it as an
     * entry under the entity's full DN.
     */
    private Entry convertToLdapEntry(SSOToken token, ConfigEntity entity, SmsDn entityDn) {
        Map<String, Set<String>> entityAttributes =
                configEntityConverter.convertToLdapAttributes(token, entityDn, entity);
        return convertToLdapEntry(entityDn.getDn().toString(), entityAttributes);
    }

    /**
     * Flattens the multi-valued map by adding one value at a time; an attribute whose value set is
     * empty adds nothing to the entry.
     */
    private Entry convertToLdapEntry(String dn, Map<String, Set<String>> attrs) {
        TreeMapEntry treeMapEntry = new TreeMapEntry(dn);
        for (Map.Entry<String, Set<String>>  mapEntry : attrs.entrySet()) {
            for (String value : mapEntry.getValue()) {
                treeMapEntry.addAttribute(mapEntry.getKey(), value);
            }
        }
        return treeMapEntry;
    }

    @Override
    public boolean entryExists(SSOToken token, SmsEntryUid uid) {
        SmsDn smsDn = SmsDn.create(uid.getUid());
        // Only the file store is consulted; schema entries held in SchemaMemory are not checked
        // here.
        return configFileSystemHandler.exists(smsDn.toConfigFileId());
    }

    /**
     * The listener goes to the file watcher for outside file changes and is separate from the
     * listener reference used by notifyListeners. When the watcher is off the call does nothing.
     */
    @Override
    public void registerCallbackHandler(SMSObjectListener changeListener) {
        if (isFileSystemWatcherEnabled) {
            fileEventManager.setCallbackHandler(changeListener);
        }
    }

    @Override
    public void deregisterCallbackHandler() {
        // Mirrors registration: with the watcher off there is no manager and nothing to clear.
        if (isFileSystemWatcherEnabled) {
            fileEventManager.unsetCallbackHandler();
        }
    }

    private String getBaseDn() {
        // Recomputed on every call from the root suffix, giving the DN under which realms and
        // services live.
        return OU_SERVICES + getRootSuffix();
    }

    @Override
    public String getRootSuffix() {
        return rootSuffix;
    }

    @Override
    public String toString() {
        // Lists the file handler and root suffix, which identify the store behind this instance.
        return "FileBasedSmsObject{" +
                "configFileSystemHandler=" + configFileSystemHandler +
                ", rootSuffix='" + rootSuffix + '\'' +
                '}';
    }
}
