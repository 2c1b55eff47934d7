/*
 * Raised when the ASAP Authorization header cannot be generated, wrapping the cause.
 */
package org.bitbucket.ralmeno.secrets.client;

public class SecretsServiceClientException extends SecretsException {
    SecretsServiceClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
