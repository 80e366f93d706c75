// Stand-in for the maker's marker annotation.
package org.braledex.util.annotations;

/**
 * Marks a member that is visible only so that tests can use it.
 */
public @interface VisibleForTesting {
}
