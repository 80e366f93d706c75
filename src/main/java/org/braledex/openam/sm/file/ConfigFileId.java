package org.braledex.openam.sm.file;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Names a configuration file, relative to the configuration folder and without its extension; the folder of the
 * same name beside it holds the entries below it.
 */
public final class ConfigFileId {

    private final List<String> segments;

    private ConfigFileId(List<String> segments) {
        this.segments = List.copyOf(segments);
    }

    public static ConfigFileId of(List<String> segments) {
        return new ConfigFileId(segments);
    }

    /**
     * This id below a folder of the given name.
     */
    public ConfigFileId under(String folder) {
        List<String> all = new ArrayList<>(segments);
        all.add(0, folder);
        return new ConfigFileId(all);
    }

    Path folder(Path basePath) {
        Path path = basePath;
        for (String segment : segments) {
            path = path.resolve(segment);
        }
        return path;
    }

    Path file(Path basePath) {
        Path folder = folder(basePath);
        return folder.resolveSibling(folder.getFileName() + ConfigFileSystemHandler.EXTENSION);
    }

    @Override
    public String toString() {
        return String.join("/", segments);
    }
}
