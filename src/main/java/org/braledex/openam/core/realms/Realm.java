package org.braledex.openam.core.realms;

/**
 * A realm of the server, handed on to the configuration instances read in it.
 */
public class Realm {
}
