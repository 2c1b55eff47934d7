// Stand-in for the ASAP library's CannotRetrieveKeyException, which no registry serves.
package com.atlassian.asap.api.exception;

/**
 * Thrown when the signing key cannot be had.
 */
@SuppressWarnings("serial")
public class CannotRetrieveKeyException extends Exception {
}
