// Stand-in for the ASAP library's InvalidTokenException, which no registry serves.
package com.atlassian.asap.api.exception;

/**
 * Thrown when the token cannot be signed.
 */
@SuppressWarnings("serial")
public class InvalidTokenException extends Exception {
    public InvalidTokenException(String message) {
        super(message);
    }
}
