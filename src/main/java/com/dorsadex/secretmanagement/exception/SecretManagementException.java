package com.dorsadex.secretmanagement.exception;

/**
 * Thrown when a secret management client or the factory cannot do what it was asked.
 */
public class SecretManagementException extends Exception {

    public SecretManagementException(String message) {
        super(message);
    }

    public SecretManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
