// Stand-in for the maker's LDAP SDK entry.
package org.braledex.opendj.ldap;

import java.util.List;
import java.util.Map;

/**
 * An LDAP entry: a DN and its attributes.
 */
public interface Entry {

    String getName();

    /**
     * The attributes, by name, each with its values.
     */
    Map<String, List<String>> getAttributes();
}
