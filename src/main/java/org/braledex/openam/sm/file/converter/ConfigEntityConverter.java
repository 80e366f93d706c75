/*
 * Converts between an entry's LDAP attribute map and the entity a file holds. Going to the entity,
 * the sunKeyValue pairs become a name-to-values map that is turned into JSON typed by the syntaxes
 * the entry's service schema declares. Going back, the metadata attributes are copied first, and
 * then sunserviceID and the sunKeyValue pairs are put over them.
 */
package org.braledex.openam.sm.file.converter;

import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SmsSupport;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.core.sms.SmsJsonConverterFactory.SmsJsonConverter;
import org.braledex.openam.sm.SmsDn;
import org.braledex.openam.sm.file.ConfigEntity;

/**
 * Converts an entry's LDAP attributes to the entity a file holds, and back. The sunKeyValue "name=value" pairs
 * become the data, typed by the service's schema; sunserviceID and the other attributes become the metadata.
 */
public class ConfigEntityConverter {

    private static final String KEY_VALUE = "sunKeyValue";
    private static final String SERVICE_ID = "sunserviceID";

    private final SmsJsonConverterFactory jsonConverterFactory;
    private final ServiceSchemaProvider serviceSchemaProvider;

    public ConfigEntityConverter(SmsJsonConverterFactory jsonConverterFactory,
            ServiceSchemaProvider serviceSchemaProvider) {
        this.jsonConverterFactory = jsonConverterFactory;
        this.serviceSchemaProvider = serviceSchemaProvider;
    }

    public ConfigEntity convertToEntity(SmsDn dn, Map<String, Set<String>> attributes, SSOToken token) {
        ConfigEntity entity = new ConfigEntity();
        entity.metadata.uid = dn.toString();
        Map<String, Set<String>> values = new LinkedHashMap<>();
        attributes.forEach((name, attributeValues) -> {
            // Names match case-insensitively, so "SUNKEYVALUE" also counts; when several such
            // names appear, their pairs merge into one map, and a later name replaces an earlier
            // one.
            if (KEY_VALUE.equalsIgnoreCase(name)) {
                values.putAll(SmsSupport.fromKeyValues(attributeValues));
            } else if (SERVICE_ID.equalsIgnoreCase(name)) {
                // Only the first value of sunserviceID is kept.
                entity.metadata.sunServiceID = attributeValues.iterator().next();
            } else {
                entity.metadata.setAttribute(name, attributeValues);
            }
        });
        entity.data = converter(dn).toJson(values);
        return entity;
    }

    public Map<String, Set<String>> convertToLdapAttributes(SSOToken token, SmsDn dn, ConfigEntity entity) {
        Map<String, Set<String>> attributes = new LinkedHashMap<>();
        entity.metadata.getAttributes().forEach((name, values) -> attributes.put(name, new LinkedHashSet<>(values)));
        if (entity.metadata.sunServiceID != null) {
            // This is put after the metadata attributes, so it replaces a metadata attribute of
            // exactly this name.
            attributes.put(SERVICE_ID, new LinkedHashSet<>(Set.of(entity.metadata.sunServiceID)));
        }
        Set<String> pairs = SmsSupport.toKeyValues(converter(dn).fromJson(entity.data));
        // An entry with no data gets no sunKeyValue attribute at all rather than an empty one.
        if (!pairs.isEmpty()) {
            attributes.put(KEY_VALUE, pairs);
        }
        return attributes;
    }

    private SmsJsonConverter converter(SmsDn dn) {
        // The syntaxes are looked up again on each conversion; when the entry's service has no
        // schema, the converter gets an empty map.
        return jsonConverterFactory.create(serviceSchemaProvider.getAttributeSyntaxes(dn));
    }
}
