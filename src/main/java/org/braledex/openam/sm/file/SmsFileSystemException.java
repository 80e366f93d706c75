package org.braledex.openam.sm.file;

/**
 * Thrown when the configuration files can't be read as configuration.
 */
public class SmsFileSystemException extends RuntimeException {

    public SmsFileSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
