package com.sun.identity.sm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registers services and lists the registered ones.
 */
public class ServiceManager {

    private final SSOToken token;

    public ServiceManager(SSOToken token) {
        this.token = token;
    }

    /**
     * Registers each service of a service definition: its service entry, when missing, and its schema.
     *
     * @param xml the definition: ServicesConfiguration with a Service element for each service
     * @return the names of the services
     */
    public Set<String> registerServices(InputStream xml) throws SMSException, SSOException {
        Set<String> names = new LinkedHashSet<>();
        NodeList services = SmsSupport.parse(xml).getElementsByTagName("Service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String name = service.getAttribute("name");
            String version = service.getAttribute("version");
            String serviceDn = SmsSupport.serviceDn(name);
            if (!SmsSupport.exists(token, serviceDn)) {
                SmsSupport.store().create(token, LdapSmsEntryUid.of(serviceDn),
                        Map.of("objectclass", SmsSupport.OBJECT_CLASSES, "ou", Set.of(name)));
            }
            String schemaXml = SmsSupport.toXml(alone(service));
            String schemaDn = SmsSupport.schemaDn(name, version);
            if (SmsSupport.exists(token, schemaDn)) {
                SmsSupport.replace(token, schemaDn, SmsSupport.SCHEMA, Set.of(schemaXml));
            } else {
                SmsSupport.store().create(token, LdapSmsEntryUid.of(schemaDn), Map.of("objectclass",
                        Set.of("top", "sunService"), "ou", Set.of(version), SmsSupport.SCHEMA, Set.of(schemaXml)));
            }
            names.add(name);
        }
        return names;
    }

    /**
     * The names of the registered services.
     */
    public Set<String> getServiceNames() throws SMSException, SSOException {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : SmsSupport.store().subEntries(token, LdapSmsEntryUid.of(SmsSupport.servicesDn()), "*", 0,
                false, false)) {
            if (SmsSupport.exists(token, SmsSupport.serviceDn(name))) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Removes a registered service: its service entry, with what the store keeps below it.
     */
    public void deleteService(String serviceName) throws SMSException, SSOException {
        SmsSupport.store().delete(token, LdapSmsEntryUid.of(SmsSupport.serviceDn(serviceName)));
    }

    /**
     * A definition holding the one service.
     */
    private static Document alone(Element service) throws SMSException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(document.createElement("ServicesConfiguration"))
                    .appendChild(document.importNode(service, true));
            return document;
        } catch (ParserConfigurationException e) {
            throw new SMSException(e, "sms-invalid-xml-document");
        }
    }
}
