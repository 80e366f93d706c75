package org.braledex.openam.session.listeners;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.iplanet.dpro.session.service.SessionEvent;
import com.iplanet.dpro.session.service.SessionEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a session event listener that records what the broker publishes, as a caller of the server would.
 */
public class RecordingListenerModule extends AbstractModule {

    static final List<SessionEvent> EVENTS = new ArrayList<>();

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), SessionEventListener.class).addBinding().toInstance(EVENTS::add);
    }
}
