/*
 * Wraps one element of a service's parsed schema document, either the Global element or a
 * SubSchema below it, and reads or rewrites the AttributeSchema elements directly under it. Every
 * ServiceSchema from the same manager, sub-schemas included, points into that manager's single
 * document. A change made through one of them is therefore seen by all of them.
 * setAttributeDefaults edits the document in place and then has the manager write the whole
 * document back to the schema entry.
 */
package com.sun.identity.sm;

import com.iplanet.sso.SSOException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A part of a service's schema (global, or a sub-schema) with its attributes.
 */
public class ServiceSchema {

    /**
     * Owner of the shared document; its store writes the whole document, not just this part, back
     * to the schema entry.
     */
    private final ServiceSchemaManager manager;
    private final Element element;

    ServiceSchema(ServiceSchemaManager manager, Element element) {
        this.manager = manager;
        this.element = element;
    }

    /**
     * The default values of the attributes, by name; the sets may be changed by the caller.
     */
    public Map<String, Set<String>> getAttributeDefaults() {
        Map<String, Set<String>> defaults = new LinkedHashMap<>();
        // Builds a fresh map and fresh sets on each call, so ServiceConfig.getAttributes can put
        // stored values over them without touching the document. Values from several DefaultValues
        // elements merge into one set. An attribute with none maps to an empty set.
        for (Element attribute : children(element, "AttributeSchema")) {
            Set<String> values = new LinkedHashSet<>();
            for (Element defaultValues : children(attribute, "DefaultValues")) {
                children(defaultValues, "Value").forEach(value -> values.add(value.getTextContent()));
            }
            defaults.put(attribute.getAttribute("name"), values);
        }
        return defaults;
    }

    /**
     * Sets an attribute's default values and stores the schema.
     */
    public void setAttributeDefaults(String name, Set<String> values) throws SMSException, SSOException {
        // Only direct AttributeSchema children are searched, so attributes of sub-schemas are not
        // found here. The first one with a matching name is taken.
        Element attribute = children(element, "AttributeSchema").stream()
                .filter(candidate -> name.equals(candidate.getAttribute("name")))
                .findFirst()
                .orElseThrow(() -> new SMSException("No attribute " + name, "sms-invalid-attribute-name"));
        // children returns a copied list, so removing nodes in this loop skips none. All old
        // DefaultValues elements go, and exactly one new one is added, which stays empty when
        // values is empty.
        children(attribute, "DefaultValues").forEach(attribute::removeChild);
        Element defaultValues = attribute.getOwnerDocument().createElement("DefaultValues");
        for (String value : values) {
            defaultValues.appendChild(attribute.getOwnerDocument().createElement("Value")).setTextContent(value);
        }
        attribute.appendChild(defaultValues);
        manager.store();
    }

    /**
     * The sub-schema of the given name, or null when there is none.
     */
    public ServiceSchema getSubSchema(String name) {
        return children(element, "SubSchema").stream()
                .filter(subSchema -> name.equals(subSchema.getAttribute("name")))
                .findFirst()
                .map(subSchema -> new ServiceSchema(manager, subSchema))
                .orElse(null);
    }

    /**
     * Direct child elements with the exact tag only; text, comments and deeper elements are left
     * out. Example: for Global holding AttributeSchema and SubSchema/AttributeSchema, looking up
     * "AttributeSchema" returns just the first.
     */
    private static List<Element> children(Element parent, String tagName) {
        List<Element> children = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && tagName.equals(node.getNodeName())) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
