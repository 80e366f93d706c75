package org.braledex.openam.core.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;
import com.iplanet.dpro.session.service.SessionEventListener;
import com.sun.identity.sm.SMSObject;
import com.sun.identity.sm.SmsWrapperObject;

import org.braledex.openam.core.sms.SmsJsonConverterFactory;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.openam.session.listeners.SessionListeningOperationsFactory;

/**
 * Binds what the server's components inject.
 */
public class CoreGuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), SessionEventListener.class);
        install(new FactoryModuleBuilder().build(SessionListeningOperationsFactory.class));
        bind(SmsJsonConverterFactory.class);
        bind(SMSObject.class).to(SmsWrapperObject.class).in(Singleton.class);
        bind(DataStoreLookup.class);
    }
}
