package org.braledex.openam.sm.file.converter;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.braledex.openam.sm.SchemaMemory;
import org.braledex.openam.sm.file.ConfigFileSystemHandler;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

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
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(schemaXml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalStateException("Invalid schema of service " + serviceName, e);
        }
    }
}
