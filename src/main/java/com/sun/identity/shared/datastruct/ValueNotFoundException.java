package com.sun.identity.shared.datastruct;

/**
 * Thrown when a map holds no value for a name.
 */
public class ValueNotFoundException extends Exception {

    public ValueNotFoundException(String message) {
        super(message);
    }
}
