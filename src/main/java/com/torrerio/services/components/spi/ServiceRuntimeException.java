/*
 * Unchecked exception, so methods can throw it without a throws clause; all three constructors
 * pass the message and cause straight to RuntimeException.
 */
package com.torrerio.services.components.spi;

public class ServiceRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceRuntimeException(String message) {
        super(message);
    }

    public ServiceRuntimeException(Throwable cause) {
        super(cause);
    }

    public ServiceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
