/*
 * Unchecked exception with a message only; DataImplTest expects it from renameDataset.
 */
package com.torrerio.services.components.spi;

public class NotSupportedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotSupportedException(String message) {
        super(message);
    }
}
