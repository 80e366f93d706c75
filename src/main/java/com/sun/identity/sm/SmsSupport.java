/*
 * Gives the service management classes one way to reach the store, looked up through the injector
 * on each call. It also builds the DN layout, each DN nested in the one before it: the services
 * container under the store's root suffix, then a service, then one of its versions. read, exists
 * and replace reach the store by DN string. fromKeyValues and toKeyValues convert between an
 * entry's sunKeyValue strings and a map of values by name. parse and toXml carry service
 * definitions between text and DOM.
 */
package com.sun.identity.sm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.braledex.guice.core.InjectorHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * What the service management classes share: the configuration store, the DN layout, service XML and the
 * sunKeyValue form of attribute values. The XML and sunKeyValue helpers serve the other configuration classes too.
 */
public final class SmsSupport {

    static final String KEY_VALUE = "sunKeyValue";
    static final String SCHEMA = "sunServiceSchema";
    static final Set<String> OBJECT_CLASSES = Set.of("top", "sunServiceComponent");

    private SmsSupport() {
    }

    /**
     * Fetched from the injector on every call rather than kept, so each caller gets whatever
     * SMSObject is bound at that moment.
     */
    static SMSObject store() {
        return InjectorHolder.getInstance(SMSObject.class);
    }

    static String servicesDn() throws SMSException {
        return "ou=services," + store().getRootSuffix();
    }

    static String serviceDn(String serviceName) throws SMSException {
        return "ou=" + serviceName + "," + servicesDn();
    }

    /**
     * With root suffix R, schemaDn("Foo", "1.0") gives "ou=1.0,ou=Foo,ou=services,R". Names are
     * joined exactly as given.
     */
    static String schemaDn(String serviceName, String version) throws SMSException {
        return "ou=" + version + "," + serviceDn(serviceName);
    }

    static boolean exists(SSOToken token, String dn) {
        return store().entryExists(token, LdapSmsEntryUid.of(dn));
    }

    static Map<String, Set<String>> read(SSOToken token, String dn) throws SMSException, SSOException {
        return store().read(token, LdapSmsEntryUid.of(dn));
    }

    static void replace(SSOToken token, String dn, String attribute, Set<String> values)
            throws SMSException, SSOException {
        // One REPLACE of the whole attribute, so after the write it holds exactly these values and
        // no earlier ones.
        BasicAttribute replacement = new BasicAttribute(attribute);
        values.forEach(replacement::add);
        store().modify(token, LdapSmsEntryUid.of(dn),
                new ModificationItem[] {new ModificationItem(DirContext.REPLACE_ATTRIBUTE, replacement)});
    }

    /**
     * The sunKeyValue "name=value" values of an entry as values by name.
     */
    public static Map<String, Set<String>> fromKeyValues(Set<String> keyValues) {
        Map<String, Set<String>> attributes = new LinkedHashMap<>();
        if (keyValues != null) {
            for (String pair : keyValues) {
                // Split at the first '=', so a value may itself hold '=': "url=a=b" gives name
                // "url" and value "a=b". Pairs sharing a name collect into one set in first-seen
                // order, and repeated pairs count once.
                int separator = pair.indexOf('=');
                attributes.computeIfAbsent(pair.substring(0, separator), name -> new LinkedHashSet<>())
                        .add(pair.substring(separator + 1));
            }
        }
        return attributes;
    }

    public static Set<String> toKeyValues(Map<String, Set<String>> attributes) {
        Set<String> keyValues = new LinkedHashSet<>();
        // Reverses fromKeyValues: {"a": ["1", "2"]} gives "a=1" and "a=2". A name with an empty
        // set yields no string, so it is gone after a round trip.
        attributes.forEach((name, values) -> values.forEach(value -> keyValues.add(name + "=" + value)));
        return keyValues;
    }

    static Document parse(InputStream xml) throws SMSException {
        return parse(new InputSource(xml));
    }

    public static Document parse(String xml) throws SMSException {
        return parse(new InputSource(new StringReader(xml)));
    }

    private static Document parse(InputSource source) throws SMSException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A Xerces feature that keeps a DOCTYPE's external DTD from being loaded when not
            // validating. A parser lacking the feature throws ParserConfigurationException, which
            // is reported below like bad XML.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return factory.newDocumentBuilder().parse(source);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Setup, syntax and read failures all surface with the same message and key.
            throw new SMSException("Invalid service definition", e, "sms-invalid-xml-document");
        }
    }

    public static String toXml(Node node) {
        try {
            StringWriter xml = new StringWriter();
            // An identity transform with default output settings writes the node as text. A
            // failure becomes unchecked because callers declare no transform error.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(xml));
            return xml.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
}
