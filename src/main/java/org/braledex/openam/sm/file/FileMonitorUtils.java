package org.braledex.openam.sm.file;

import java.io.File;
import java.io.IOException;

/**
 * Helpers for watching the configuration files.
 */
public final class FileMonitorUtils {

    private FileMonitorUtils() {
    }

    /**
     * The DN that a configuration file holds.
     *
     * @param file the file
     * @return the DN, or null when the file is no configuration file
     */
    public static String getDnFromFile(File file) {
        if (!file.getName().endsWith(ConfigFileSystemHandler.EXTENSION)) {
            return null;
        }
        try {
            return ConfigFileSystemHandler.MAPPER.readValue(file, ConfigEntity.class).metadata.uid;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
