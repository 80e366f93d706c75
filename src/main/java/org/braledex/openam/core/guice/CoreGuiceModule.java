/*
 * Guice module that binds the core services, converters, registries and plugin tooling for
 * injection. It binds three interfaces to their implementations: SMSObject to SmsWrapperObject,
 * PluginRegistry to SmsPluginRegistry, and PluginTools to PluginToolsImpl. It also collects every
 * AmPlugin that ServiceLoader finds into an injectable set.
 */
package org.braledex.openam.core.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;
import com.iplanet.dpro.session.service.SessionEventListener;
import com.sun.identity.sm.SMSObject;
import com.sun.identity.sm.SmsWrapperObject;

import java.util.ServiceLoader;

import org.braledex.openam.authentication.NodeRegistry;
import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.plugins.AmPlugin;
import org.braledex.openam.plugins.PluginRegistry;
import org.braledex.openam.plugins.PluginTools;
import org.braledex.openam.plugins.PluginToolsImpl;
import org.braledex.openam.plugins.SmsPluginRegistry;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.openam.session.listeners.SessionListeningOperationsFactory;
import org.braledex.openam.sm.health.PluginStartupCheck;

/**
 * Binds what the server's components inject.
 */
public class CoreGuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        // Declares the set even with no members, so Set<SessionEventListener> can still be
        // injected when no module adds a listener.
        Multibinder.newSetBinder(binder(), SessionEventListener.class);
        // Guice generates the factory's implementation from the interface.
        install(new FactoryModuleBuilder().build(SessionListeningOperationsFactory.class));
        bind(SmsJsonConverterFactory.class);
        // Every SMSObject injection gets the same SmsWrapperObject.
        bind(SMSObject.class).to(SmsWrapperObject.class).in(Singleton.class);
        bind(DataStoreLookup.class);
        // the plugins on the class path, each created once; their @Inject fields are filled in
        Multibinder<AmPlugin> plugins = Multibinder.newSetBinder(binder(), AmPlugin.class);
        // ServiceLoader creates each plugin while this loop runs, during configure; a provider
        // that can't load throws ServiceConfigurationError and stops configuration.
        ServiceLoader.load(AmPlugin.class).forEach(plugin -> plugins.addBinding().toInstance(plugin));
        bind(PluginRegistry.class).to(SmsPluginRegistry.class);
        bind(PluginTools.class).to(PluginToolsImpl.class);
        bind(Secrets.class);
        // NodeRegistry's own @Singleton keeps a single shared registry of node types.
        bind(NodeRegistry.class);
        bind(PluginStartupCheck.class);
    }
}
