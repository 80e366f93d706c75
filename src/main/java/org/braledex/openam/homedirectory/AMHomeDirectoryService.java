package org.braledex.openam.homedirectory;

import com.iplanet.am.util.SystemProperties;

import java.nio.file.Path;

/**
 * The server's home folder and the folders in it.
 */
public final class AMHomeDirectoryService {

    static final String HOME_DIRECTORY = "org.braledex.am.home";

    private final Path home;

    private AMHomeDirectoryService(Path home) {
        this.home = home;
    }

    /**
     * The home folder: the setting, or the folder the server was started in.
     */
    public static AMHomeDirectoryService getHomeDirectory() {
        return new AMHomeDirectoryService(Path.of(SystemProperties.get(HOME_DIRECTORY, ".")).toAbsolutePath());
    }

    public Path getPath() {
        return home;
    }

    /**
     * The read-only baseline configuration under the home folder.
     */
    public String getBaselineServicesDir() {
        return home.resolve("baseline").resolve("services").toString();
    }
}
