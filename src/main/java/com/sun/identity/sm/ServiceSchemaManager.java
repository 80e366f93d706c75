package com.sun.identity.sm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.util.Map;
import java.util.Set;

import org.braledex.openam.sm.SchemaMemory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The schema of a registered service: from memory for a service started in this server, else from its schema
 * entry.
 */
public class ServiceSchemaManager {

    private final String serviceName;
    private final SSOToken token;
    private final Document document;
    private final String version;

    public ServiceSchemaManager(String serviceName, SSOToken token) throws SMSException, SSOException {
        this.serviceName = serviceName;
        this.token = token;
        String xml = SchemaMemory.getServiceSchema(serviceName);
        if (xml == null) {
            xml = readSchema();
        }
        document = SmsSupport.parse(xml);
        version = ((Element) document.getElementsByTagName("Service").item(0)).getAttribute("version");
    }

    private String readSchema() throws SMSException, SSOException {
        String serviceDn = SmsSupport.serviceDn(serviceName);
        if (SmsSupport.exists(token, serviceDn)) {
            for (String version : SmsSupport.store().subEntries(token, LdapSmsEntryUid.of(serviceDn), "*", 0,
                    false, false)) {
                Map<String, Set<String>> schema = SmsSupport.read(token, SmsSupport.schemaDn(serviceName, version));
                if (schema != null && schema.get(SmsSupport.SCHEMA) != null) {
                    return schema.get(SmsSupport.SCHEMA).iterator().next();
                }
            }
        }
        throw new SMSException("Service " + serviceName + " is not registered", "sms-no-such-service");
    }

    /**
     * The schema of the service's global configuration, or null when it has none.
     */
    public ServiceSchema getGlobalSchema() {
        NodeList global = document.getElementsByTagName("Global");
        return global.getLength() == 0 ? null : new ServiceSchema(this, (Element) global.item(0));
    }

    String getVersion() {
        return version;
    }

    /**
     * Stores the schema, changed by one of its parts, in place of the stored one.
     */
    void store() throws SMSException, SSOException {
        String xml = SmsSupport.toXml(document);
        SmsSupport.replace(token, SmsSupport.schemaDn(serviceName, version), SmsSupport.SCHEMA, Set.of(xml));
        if (SchemaMemory.getServiceSchema(serviceName) != null) {
            SchemaMemory.putServiceSchema(serviceName, xml);
        }
    }
}
