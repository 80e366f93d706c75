package com.sun.identity.sm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.braledex.openam.sm.SmsDn;

/**
 * A configuration of a service: an entry whose sunKeyValue values are its attributes, over its schema's
 * defaults, and whose sub-configurations are the entries below it.
 */
public class ServiceConfig {

    private final SSOToken token;
    private final String dn;
    private final ServiceSchema schema;

    ServiceConfig(SSOToken token, String dn, ServiceSchema schema) {
        this.token = token;
        this.dn = dn;
        this.schema = schema;
    }

    public String getName() {
        return SmsDn.create(dn).getSubEntityName();
    }

    public boolean exists() {
        return SmsSupport.exists(token, dn);
    }

    /**
     * The stored values over the schema's defaults.
     */
    public Map<String, Set<String>> getAttributes() throws SMSException, SSOException {
        Map<String, Set<String>> attributes = schema == null ? new LinkedHashMap<>() : schema.getAttributeDefaults();
        Map<String, Set<String>> stored = SmsSupport.read(token, dn);
        if (stored != null) {
            attributes.putAll(SmsSupport.fromKeyValues(stored.get(SmsSupport.KEY_VALUE)));
        }
        return attributes;
    }

    /**
     * Stores the values of the given attributes in place of their stored ones; the entry is created when missing.
     */
    public void setAttributes(Map<String, Set<String>> attributes) throws SMSException, SSOException {
        Map<String, Set<String>> stored = SmsSupport.read(token, dn);
        if (stored == null) {
            create(dn, null, null, attributes);
        } else {
            Map<String, Set<String>> values = SmsSupport.fromKeyValues(stored.get(SmsSupport.KEY_VALUE));
            values.putAll(attributes);
            SmsSupport.replace(token, dn, SmsSupport.KEY_VALUE, SmsSupport.toKeyValues(values));
        }
    }

    public Set<String> getSubConfigNames() throws SMSException, SSOException {
        return exists()
                ? SmsSupport.store().subEntries(token, LdapSmsEntryUid.of(dn), "*", 0, false, false)
                : Collections.emptySet();
    }

    /**
     * The sub-configuration of the given name, whether it is stored yet or not. Its schema is the sub-schema it
     * was added with, or else the sub-schema of its name.
     */
    public ServiceConfig getSubConfig(String name) throws SMSException, SSOException {
        String subDn = subDn(name);
        Map<String, Set<String>> stored = SmsSupport.read(token, subDn);
        String subSchemaId = stored != null && stored.get("sunserviceID") != null
                ? stored.get("sunserviceID").iterator().next() : name;
        return new ServiceConfig(token, subDn, schema == null ? null : schema.getSubSchema(subSchemaId));
    }

    /**
     * Adds a sub-configuration; this configuration's entry is created first when missing.
     */
    public void addSubConfig(String name, String subSchemaId, int priority, Map<String, Set<String>> attributes)
            throws SMSException, SSOException {
        if (!exists()) {
            setAttributes(Collections.emptyMap());
        }
        create(subDn(name), subSchemaId, priority, attributes);
    }

    public void removeSubConfig(String name) throws SMSException, SSOException {
        SmsSupport.store().delete(token, LdapSmsEntryUid.of(subDn(name)));
    }

    private String subDn(String name) {
        return "ou=" + name + "," + dn;
    }

    private void create(String entryDn, String subSchemaId, Integer priority, Map<String, Set<String>> attributes)
            throws SMSException, SSOException {
        Map<String, Set<String>> entry = new LinkedHashMap<>();
        entry.put("objectclass", SmsSupport.OBJECT_CLASSES);
        entry.put("ou", Set.of(SmsDn.create(entryDn).getSubEntityName()));
        if (subSchemaId != null) {
            entry.put("sunserviceID", Set.of(subSchemaId));
            entry.put("sunsmspriority", Set.of(String.valueOf(priority)));
        }
        Set<String> keyValues = SmsSupport.toKeyValues(attributes);
        if (!keyValues.isEmpty()) {
            entry.put(SmsSupport.KEY_VALUE, keyValues);
        }
        SmsSupport.store().create(token, LdapSmsEntryUid.of(entryDn), entry);
    }
}
