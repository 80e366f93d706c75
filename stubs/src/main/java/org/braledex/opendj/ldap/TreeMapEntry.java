// Stand-in for the maker's LDAP SDK entry held in a sorted map.
package org.braledex.opendj.ldap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An entry whose attributes are kept in a map sorted by name, ignoring case.
 */
public class TreeMapEntry implements Entry {

    private final String name;
    private final Map<String, List<String>> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public TreeMapEntry(String name) {
        this.name = name;
    }

    /**
     * Adds one value of an attribute.
     *
     * @param attributeName the attribute
     * @param value the value
     * @return this entry
     */
    public TreeMapEntry addAttribute(String attributeName, Object value) {
        attributes.computeIfAbsent(attributeName, key -> new ArrayList<>()).add(String.valueOf(value));
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Map<String, List<String>> getAttributes() {
        return attributes;
    }
}
