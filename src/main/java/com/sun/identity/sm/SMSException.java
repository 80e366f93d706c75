package com.sun.identity.sm;

/**
 * Thrown when a configuration store operation fails; the error code names the failure.
 */
public class SMSException extends Exception {

    private final String errorCode;

    public SMSException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public SMSException(String message, Throwable cause, String errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public SMSException(Throwable cause, String errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
