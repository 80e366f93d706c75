// Stand-in for the maker's chained property resolver.
package org.braledex.config.resolvers;

import java.util.List;
import java.util.Optional;

/**
 * Resolves a property with the first of its resolvers that knows it.
 */
public final class ChainedPropertyResolver implements PropertyResolver {

    private final List<PropertyResolver> resolvers;

    private ChainedPropertyResolver(List<PropertyResolver> resolvers) {
        this.resolvers = resolvers;
    }

    public static ChainedPropertyResolver of(PropertyResolver... resolvers) {
        return new ChainedPropertyResolver(List.of(resolvers));
    }

    @Override
    public Optional<String> resolve(String name) {
        return resolvers.stream().map(resolver -> resolver.resolve(name)).flatMap(Optional::stream).findFirst();
    }
}
