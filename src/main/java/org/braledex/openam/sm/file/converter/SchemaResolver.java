package org.braledex.openam.sm.file.converter;

import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SmsSupport;

import org.braledex.openam.sm.SchemaMemory;
import org.braledex.openam.sm.file.ConfigFileSystemHandler;
import org.w3c.dom.Document;

/**
 * Finds a service's schema. With file-based configuration the schemas are held in memory, never in the
 * configuration files.
 */
public class SchemaResolver {

    public SchemaResolver(ConfigFileSystemHandler configFileSystemHandler) {
    }

    /**
     * The service's schema document, or null when the service has no schema in this server.
     */
    public Document resolve(String serviceName) {
        String schemaXml = SchemaMemory.getServiceSchema(serviceName);
        if (schemaXml == null) {
            return null;
        }
        try {
            return SmsSupport.parse(schemaXml);
        } catch (SMSException e) {
            throw new IllegalStateException("Invalid schema of service " + serviceName, e);
        }
    }
}
