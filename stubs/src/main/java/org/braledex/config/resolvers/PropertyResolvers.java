// Stand-in for the maker's property resolvers.
package org.braledex.config.resolvers;

import java.util.Optional;

/**
 * The property resolvers: environment variables, system properties and single values.
 */
public final class PropertyResolvers {

    private PropertyResolvers() {
    }

    /**
     * The resolver of the named application's bootstrap properties, which are resolved by the delegate.
     */
    public static PropertyResolver bootstrapPropertyResolver(String application, PropertyResolver delegate) {
        return delegate;
    }

    /**
     * Resolves "a.b.c" from the environment variable A_B_C.
     */
    public static PropertyResolver environmentVariablePropertyResolver() {
        return name -> Optional.ofNullable(System.getenv(name.toUpperCase().replace('.', '_')));
    }

    public static PropertyResolver systemPropertyResolver() {
        return name -> Optional.ofNullable(System.getProperty(name));
    }

    public static PropertyResolver singletonPropertyResolver(String name, String value) {
        return candidate -> name.equals(candidate) ? Optional.of(value) : Optional.empty();
    }
}
