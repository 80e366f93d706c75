package org.braledex.openam.utils;

/**
 * A query over sessions.
 */
public class CrestQuery {
}
