/*
 * Carries a non-success, non-404 HTTP status from getSecret. For status 503 with reason "Service
 * Unavailable", the message reads "HTTP 503 Service Unavailable".
 */
package org.bitbucket.ralmeno.secrets.client;

import retrofit2.Response;

public class SecretsServiceException extends SecretsException {

    private final int code;
    private final String reason;

    SecretsServiceException(Response<?> response) {
        super("HTTP " + response.code() + " " + response.message());
        this.code = response.code();
        this.reason = response.message();
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
