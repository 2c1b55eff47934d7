/*
 * Immutable ASAP settings that SecretsServiceFactory uses to sign each outgoing request. The key
 * id, audience and issuer go into a new JWT, and the header generator turns that JWT into the
 * Authorization header value. Values are gathered on the Builder and checked in the constructor
 * when build() runs.
 */
package org.bitbucket.ralmeno.secrets.client;

import com.atlassian.asap.api.client.http.AuthorizationHeaderGenerator;

import java.util.Objects;

import javax.annotation.Nonnull;

public class AsapProperties {
    private final String asapAudience;
    private final String asapIssuer;
    private final String asapKeyId;
    /**
     * Converts a JWT into the full Authorization header string; the factory wraps its token and
     * key failures.
     */
    private final AuthorizationHeaderGenerator asapAuthorizationHeaderGenerator;

    /**
     * All four values are required: build() throws NullPointerException with the message
     * "builder.<field>" for any that was never set, so omitting the key id gives
     * "builder.asapKeyId".
     */
    private AsapProperties(Builder builder) {
        this.asapAudience = Objects.requireNonNull(builder.asapAudience, "builder.asapAudience");
        this.asapIssuer = Objects.requireNonNull(builder.asapIssuer, "builder.asapIssuer");
        this.asapKeyId = Objects.requireNonNull(builder.asapKeyId, "builder.asapKeyId");
        this.asapAuthorizationHeaderGenerator = Objects.requireNonNull(builder.asapAuthorizationHeaderGenerator, "builder.asapAuthorizationHeaderGenerator");
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAsapAudience() {
        return asapAudience;
    }

    public String getAsapIssuer() {
        return asapIssuer;
    }

    public String getAsapKeyId() {
        return asapKeyId;
    }

    public AuthorizationHeaderGenerator getAsapAuthorizationHeaderGenerator() {
        return asapAuthorizationHeaderGenerator;
    }

    public static final class Builder {
        private String asapAudience;
        private String asapIssuer;
        private String asapKeyId;
        private AuthorizationHeaderGenerator asapAuthorizationHeaderGenerator;

        private Builder() {
        }

        /**
         * Setters fail fast on an explicit null, naming the argument, before build() is reached;
         * calling a setter twice keeps the last value.
         */
        @Nonnull
        public Builder asapAudience(@Nonnull String asapAudience) {
            this.asapAudience = Objects.requireNonNull(asapAudience, "asapAudience");
            return this;
        }

        @Nonnull
        public Builder asapIssuer(@Nonnull String asapIssuer) {
            this.asapIssuer = Objects.requireNonNull(asapIssuer, "asapIssuer");
            return this;
        }

        @Nonnull
        public Builder asapKeyId(@Nonnull String asapKeyId) {
            this.asapKeyId = Objects.requireNonNull(asapKeyId, "asapKeyId");
            return this;
        }

        @Nonnull
        public Builder asapAuthorizationHeaderGenerator(@Nonnull AuthorizationHeaderGenerator asapAuthorizationHeaderGenerator) {
            this.asapAuthorizationHeaderGenerator = Objects.requireNonNull(asapAuthorizationHeaderGenerator, "asapAuthorizationHeaderGenerator");
            return this;
        }

        @Nonnull
        public AsapProperties build() {
            return new AsapProperties(this);
        }
    }
}
