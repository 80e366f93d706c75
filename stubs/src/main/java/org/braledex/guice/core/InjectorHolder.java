// Stand-in for the maker's Guice holder: one injector built from the modules that META-INF/services names.
package org.braledex.guice.core;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.ServiceLoader;

/**
 * Holds the one injector of the server, built from the modules named in
 * {@code META-INF/services/com.google.inject.Module}.
 */
public final class InjectorHolder {

    private static final Injector INJECTOR = Guice.createInjector(ServiceLoader.load(Module.class));

    private InjectorHolder() {
    }

    /**
     * Gets an instance of a type from the injector.
     *
     * @param type the type
     * @param <T> the type
     * @return the instance
     */
    public static <T> T getInstance(Class<T> type) {
        return INJECTOR.getInstance(type);
    }
}
