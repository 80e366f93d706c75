/*
 * Stores configuration entries as indented JSON files under a base path, one file per
 * ConfigFileId, with the entries below it kept in the same-named folder beside that file. Reads
 * parse each file into a generic tree, pass it through the PropertySubstitution, then bind it to a
 * ConfigEntity; writes serialize the entity as it is. A realm entry is written twice: at its own
 * id and at its id under the realms folder, where the realm listing reads it.
 */
package org.braledex.openam.sm.file;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.json.JsonValue;
import org.braledex.openam.sm.DnUtils;
import org.braledex.openam.sm.SmsDn;

/**
 * Keeps each configuration entry as a JSON file under the base path, readable by a person; what is read has its
 * properties substituted.
 */
public class ConfigFileSystemHandler {

    static final String EXTENSION = ".json";
    static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private final Path basePath;
    private final PropertySubstitution substitution;

    public ConfigFileSystemHandler(Path basePath, PropertySubstitution substitution) {
        this.basePath = basePath;
        this.substitution = substitution;
    }

    public boolean exists(ConfigFileId id) {
        return Files.isRegularFile(id.file(basePath));
    }

    public ConfigEntity readConfigEntity(ConfigFileId id) throws IOException {
        return read(id.file(basePath));
    }

    /**
     * Writes an entry's file; a realm's second file is written with it.
     */
    public void writeConfigEntity(ConfigFileId id, ConfigEntity entity) throws IOException {
        write(id.file(basePath), entity);
        // The realm test uses the entity's uid, not the id; delete removes only the one file it is
        // given.
        if (DnUtils.isRealmDn(entity.metadata.uid)) {
            write(SmsEntryUidTransformer.toRealmConfigFileId(SmsDn.create(entity.metadata.uid)).file(basePath),
                    entity);
        }
    }

    public void delete(ConfigFileId id) throws IOException {
        Files.delete(id.file(basePath));
    }

    /**
     * The names of the services whose entries are in the folder of the services entry.
     */
    public Set<String> listServices(ConfigFileId servicesId) throws IOException {
        Set<String> services = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Depth 1 walks only the files directly inside the services folder; only names starting
        // with "ou=" count, and the set drops names that differ only in case.
        for (Path file : files(servicesId.folder(basePath), 1)) {
            if (file.getFileName().toString().startsWith("ou=")) {
                services.add(SmsDn.create(read(file).metadata.uid).getSubEntityName());
            }
        }
        return services;
    }

    /**
     * The entries at any depth below an entry.
     */
    public Stream<ConfigEntity> readConfigEntityInstances(ConfigFileId id) throws IOException {
        List<ConfigEntity> entities = new ArrayList<>();
        // The walk goes to every depth below the entry's folder; the entry's own file lies beside
        // that folder, so it is not included.
        for (Path file : files(id.folder(basePath), Integer.MAX_VALUE)) {
            entities.add(read(file));
        }
        return entities.stream();
    }

    /**
     * The entry, when it exists, and the entries at any depth below it.
     */
    public Stream<ConfigEntity> readConfig(ConfigFileId id) throws IOException {
        Stream<ConfigEntity> self = exists(id) ? Stream.of(readConfigEntity(id)) : Stream.empty();
        return Stream.concat(self, readConfigEntityInstances(id));
    }

    private List<Path> files(Path folder, int depth) throws IOException {
        // A missing folder means nothing is below the entry, so an empty list is returned instead
        // of letting Files.walk throw.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> paths = Files.walk(folder, depth)) {
            // Sorting makes the order repeatable between calls, and the regular-file check skips a
            // folder whose name ends in .json.
            return paths.filter(path -> path.toString().endsWith(EXTENSION) && Files.isRegularFile(path))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    private ConfigEntity read(Path file) throws IOException {
        // The file is read as an untyped tree first so substitution works on plain JSON before it
        // is bound to ConfigEntity's fields.
        JsonValue json = new JsonValue(MAPPER.readValue(file.toFile(), Object.class));
        return MAPPER.convertValue(substitution.substitute(file, json).getObject(), ConfigEntity.class);
    }

    private void write(Path file, ConfigEntity entity) throws IOException {
        // Missing parent folders are created, so an entry can be written before the entries above
        // it exist.
        Files.createDirectories(file.getParent());
        MAPPER.writeValue(file.toFile(), entity);
    }

    @Override
    public String toString() {
        return "ConfigFileSystemHandler{basePath=" + basePath + '}';
    }
}
