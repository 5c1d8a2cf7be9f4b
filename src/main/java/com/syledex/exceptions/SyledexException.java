/*
 * An unchecked exception, so callers need not declare it; each constructor hands its arguments to
 * RuntimeException.
 */
package com.syledex.exceptions;

public class SyledexException extends RuntimeException {
    public SyledexException(String message) {
        super(message);
    }

    public SyledexException(String message, Throwable cause) {
        super(message, cause);
    }

    public SyledexException(Throwable cause) {
        super(cause);
    }
}
