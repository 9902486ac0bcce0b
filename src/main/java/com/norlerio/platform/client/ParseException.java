package com.norlerio.platform.client;

/**
 * Raised when a query cannot be parsed; no request has been made.
 */
public class ParseException extends Exception {
    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
