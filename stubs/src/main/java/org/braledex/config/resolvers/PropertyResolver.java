// Stand-in for the maker's configuration property resolver.
package org.braledex.config.resolvers;

import java.util.Optional;

/**
 * Resolves a property by name.
 */
@FunctionalInterface
public interface PropertyResolver {

    Optional<String> resolve(String name);
}
