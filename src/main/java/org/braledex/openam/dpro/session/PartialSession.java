package org.braledex.openam.dpro.session;

/**
 * Part of a session's information, as a session query returns it.
 */
public class PartialSession {
}
