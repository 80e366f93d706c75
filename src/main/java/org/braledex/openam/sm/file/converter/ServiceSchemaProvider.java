package org.braledex.openam.sm.file.converter;

import java.util.Map;
import java.util.TreeMap;

import org.braledex.openam.sm.SmsDn;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Gives the syntax of each attribute of an entry's service, as its schema declares it.
 */
public class ServiceSchemaProvider {

    private final SchemaResolver schemaResolver;

    public ServiceSchemaProvider(SchemaResolver schemaResolver) {
        this.schemaResolver = schemaResolver;
    }

    /**
     * The syntaxes by attribute name, empty when the entry's service has no schema.
     */
    public Map<String, String> getAttributeSyntaxes(SmsDn dn) {
        Map<String, String> syntaxes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Document schema = dn.getServiceName().map(schemaResolver::resolve).orElse(null);
        if (schema != null) {
            NodeList attributes = schema.getElementsByTagName("AttributeSchema");
            for (int i = 0; i < attributes.getLength(); i++) {
                Element attribute = (Element) attributes.item(i);
                syntaxes.put(attribute.getAttribute("name"), attribute.getAttribute("syntax"));
            }
        }
        return syntaxes;
    }
}
