package org.braledex.am.cts.continuous.watching;

/**
 * Listens to continuous changes of a watched token.
 */
public interface ContinuousListener {
}
