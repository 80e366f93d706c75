package org.braledex.openam.sm;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.braledex.openam.sm.file.ConfigFileId;
import org.braledex.opendj.ldap.Dn;

/**
 * A configuration entry's DN and what it is: the services DN, a service schema, a plugin schema, a realm, or an
 * entry below them. Below {@code ou=services} each RDN is a folder, and the entry itself a file in its parent's
 * folder.
 */
public final class SmsDn {

    private static final String SERVICES = "ou=services";
    private static final int SCHEMA_DEPTH = 3;
    private static final int PLUGIN_SCHEMA_DEPTH = 6;

    private final Dn dn;
    /**
     * The RDNs from ou=services down to this entry; empty for a DN above ou=services.
     */
    private final List<Dn.Rdn> path = new ArrayList<>();
    private final int serviceIndex;

    private SmsDn(Dn dn) {
        this.dn = dn;
        for (Dn current = dn; current != null && current.size() > 0; current = current.parent()) {
            path.add(0, current.rdn());
            if (SERVICES.equalsIgnoreCase(current.rdn().toString())) {
                break;
            }
            if (current.size() == 1) {
                path.clear();
            }
        }
        int index = 1;
        while (index < path.size() && isRealm(path.get(index))) {
            index++;
        }
        serviceIndex = index;
    }

    public static SmsDn create(String dn) {
        return new SmsDn(Dn.valueOf(dn));
    }

    public Dn getDn() {
        return dn;
    }

    public boolean isServicesDn() {
        return path.size() == 1;
    }

    /**
     * A service's schema: {@code ou=<version>,ou=<service>,ou=services,<root>}.
     */
    public boolean isSchemaDn() {
        return serviceIndex == 1 && path.size() == SCHEMA_DEPTH;
    }

    /**
     * A plugin schema: {@code ou=<plugin schema>,ou=<interface>,ou=PluginConfig,ou=<version>,ou=<service>,...}.
     */
    public boolean isPluginSchemaDn() {
        return serviceIndex == 1 && path.size() == PLUGIN_SCHEMA_DEPTH && "PluginConfig".equalsIgnoreCase(value(3));
    }

    public boolean isRealmDn() {
        return !path.isEmpty() && isRealm(path.get(path.size() - 1));
    }

    /**
     * The service the entry belongs to, empty above a service.
     */
    public Optional<String> getServiceName() {
        return serviceIndex < path.size() ? Optional.of(value(serviceIndex)) : Optional.empty();
    }

    public String getInterfaceName() {
        return value(4);
    }

    public String getPluginSchemaName() {
        return value(5);
    }

    /**
     * The value of the entry's own RDN.
     */
    public String getSubEntityName() {
        return dn.rdn().getFirstAva().getAttributeValue().toString();
    }

    /**
     * Tells whether this entry is directly below another.
     */
    public boolean isChildOf(SmsDn parent) {
        return parent.dn.isParentOf(dn);
    }

    /**
     * The file that holds the entry.
     */
    public ConfigFileId toConfigFileId() {
        if (path.isEmpty()) {
            return ConfigFileId.of(List.of(dn.toString().toLowerCase()));
        }
        List<String> segments = new ArrayList<>();
        path.forEach(rdn -> segments.add(rdn.toString().toLowerCase()));
        return ConfigFileId.of(segments);
    }

    /**
     * The file whose folder holds the entries below this one.
     */
    public ConfigFileId toConfigFileIdForSubEntities() {
        return toConfigFileId();
    }

    private String value(int index) {
        return path.get(index).getFirstAva().getAttributeValue().toString();
    }

    private static boolean isRealm(Dn.Rdn rdn) {
        return "o".equalsIgnoreCase(rdn.getFirstAva().getAttributeType());
    }

    @Override
    public String toString() {
        return dn.toString();
    }
}
