package org.braledex.openam.sm.file;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A configuration entry as a file holds it: metadata (the DN and the LDAP attributes that are no values of the
 * service) and data (the service's attribute values).
 */
public class ConfigEntity {

    public Metadata metadata = new Metadata();
    public Map<String, Object> data = new LinkedHashMap<>();

    /**
     * The entry's DN, its sub-schema id and its other LDAP attributes.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Metadata {

        public String uid;
        public String sunServiceID;
        private final Map<String, Set<String>> attributes = new LinkedHashMap<>();

        @JsonAnyGetter
        public Map<String, Set<String>> getAttributes() {
            return attributes;
        }

        @JsonAnySetter
        public void setAttribute(String name, Set<String> values) {
            attributes.put(name, values);
        }
    }
}
