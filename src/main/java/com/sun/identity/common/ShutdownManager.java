package com.sun.identity.common;

import java.util.ArrayList;
import java.util.List;

import org.braledex.util.thread.listener.ShutdownListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each registered listener once when the server shuts down: on an explicit call of shutdown, or else at
 * JVM exit.
 */
public final class ShutdownManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShutdownManager.class);
    private static final ShutdownManager INSTANCE = new ShutdownManager();

    private final List<ShutdownListener> listeners = new ArrayList<>();

    private ShutdownManager() {
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "ShutdownManager"));
    }

    public static ShutdownManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addShutdownListener(ShutdownListener listener) {
        listeners.add(listener);
    }

    /**
     * Runs the listeners registered so far, in the order they came, each once.
     */
    public void shutdown() {
        List<ShutdownListener> toRun;
        synchronized (this) {
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (ShutdownListener listener : toRun) {
            try {
                listener.shutdown();
            } catch (RuntimeException e) {
                LOGGER.error("Shutdown listener failed", e);
            }
        }
    }
}
