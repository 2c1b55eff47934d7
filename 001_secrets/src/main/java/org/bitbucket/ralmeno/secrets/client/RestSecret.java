/*
 * JSON wire form of Secret exchanged with the REST API, with the three properties accountId,
 * connectId and secret.
 */
package org.bitbucket.ralmeno.secrets.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

import org.bitbucket.ralmeno.secrets.Secret;

class RestSecret {
    @JsonProperty
    private final UUID accountId;

    @JsonProperty
    private final String connectId;

    @JsonProperty
    private final String secret;

    /**
     * Jackson calls this constructor when reading a response. required = true makes
     * deserialization fail when a property is absent, and requireNonNull rejects a property that
     * is present but null.
     */
    @JsonCreator
    RestSecret(@JsonProperty(value = "accountId", required = true) UUID accountId,
               @JsonProperty(value = "connectId", required = true) String connectId,
               @JsonProperty(value = "secret", required = true) String secret) {
        this.accountId = Objects.requireNonNull(accountId, "accountId");
        this.connectId = Objects.requireNonNull(connectId, "connectId");
        this.secret = Objects.requireNonNull(secret, "secret");
    }

    Secret toSecret() {
        return Secret.builder()
                .accountId(accountId)
                .connectId(connectId)
                .secret(secret)
                .build();
    }

    /**
     * Used for request bodies in saveSecret; the constructor's null checks apply here too.
     */
    static RestSecret fromSecret(Secret secret) {
        return new RestSecret(secret.getAccountId(), secret.getConnectId(), secret.getSecret());
    }
}
