package org.braledex.openam.sm.file;

import java.nio.file.Path;

/**
 * Makes the property substitution for the configuration files under a folder.
 */
public interface PropertySubstitutionFactory {

    PropertySubstitution forBasePath(Path basePath);
}
