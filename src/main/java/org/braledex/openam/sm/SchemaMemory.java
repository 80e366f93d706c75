package org.braledex.openam.sm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service and plugin schema XML of the services started in this server, held in memory.
 */
public final class SchemaMemory {

    private static final Map<String, String> SERVICE_SCHEMAS = new ConcurrentHashMap<>();
    private static final Map<String, String> PLUGIN_SCHEMAS = new ConcurrentHashMap<>();

    private SchemaMemory() {
    }

    public static void putServiceSchema(String serviceName, String schemaXml) {
        SERVICE_SCHEMAS.put(serviceName.toLowerCase(), schemaXml);
    }

    /**
     * The service's schema XML, or null when none is held.
     */
    public static String getServiceSchema(String serviceName) {
        return SERVICE_SCHEMAS.get(serviceName.toLowerCase());
    }

    public static void putPluginSchema(String serviceName, String interfaceName, String pluginSchemaName,
            String schemaXml) {
        PLUGIN_SCHEMAS.put(pluginKey(serviceName, interfaceName, pluginSchemaName), schemaXml);
    }

    /**
     * The plugin schema's XML, or null when none is held.
     */
    public static String getPluginSchema(String serviceName, String interfaceName, String pluginSchemaName) {
        return PLUGIN_SCHEMAS.get(pluginKey(serviceName, interfaceName, pluginSchemaName));
    }

    private static String pluginKey(String serviceName, String interfaceName, String pluginSchemaName) {
        return (serviceName + "/" + interfaceName + "/" + pluginSchemaName).toLowerCase();
    }
}
