/*
 * Unchecked exception that carries either a message or a wrapped cause.
 */
package com.selvarel.utils.helpers;

public class CryptoRuntimeException extends RuntimeException {
    public CryptoRuntimeException(String message) {
        super(message);
    }

    public CryptoRuntimeException(Throwable cause) {
        super(cause);
    }
}
