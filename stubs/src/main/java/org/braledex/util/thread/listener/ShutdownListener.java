// Stand-in for the maker's shutdown listener interface.
package org.braledex.util.thread.listener;

/**
 * Told once when the server shuts down.
 */
@FunctionalInterface
public interface ShutdownListener {

    void shutdown();
}
