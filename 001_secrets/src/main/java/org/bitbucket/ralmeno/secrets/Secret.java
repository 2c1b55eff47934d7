/*
 * Immutable value tying a secret string and a connect id to an account UUID, built through the
 * nested Builder. RestSecret converts it to and from the JSON wire form, and SecretsService uses
 * it as the unit that is fetched and saved.
 */
package org.bitbucket.ralmeno.secrets;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

public class Secret {
    private final UUID accountId;
    private final String connectId;
    private final String secret;

    /**
     * Copies the builder's fields once, so later builder calls do not change a Secret that was
     * already built.
     */
    private Secret(Builder builder) {
        this.accountId = builder.accountId;
        this.connectId = builder.connectId;
        this.secret = builder.secret;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Nonnull
    public UUID getAccountId() {
        return accountId;
    }

    @Nonnull
    public String getConnectId() {
        return connectId;
    }

    @Nonnull
    public String getSecret() {
        return secret;
    }

    public static final class Builder {
        private UUID accountId;
        private String connectId;
        private String secret;

        private Builder() {
        }

        /**
         * Each setter rejects null at once with a NullPointerException naming the parameter, and
         * returns the same builder for chaining.
         */
        @Nonnull
        public Builder accountId(@Nonnull UUID accountId) {
            this.accountId = Objects.requireNonNull(accountId, "accountId");
            return this;
        }

        @Nonnull
        public Builder connectId(@Nonnull String connectId) {
            this.connectId = Objects.requireNonNull(connectId, "connectId");
            return this;
        }

        @Nonnull
        public Builder secret(@Nonnull String secret) {
            this.secret = Objects.requireNonNull(secret, "secret");
            return this;
        }

        @Nonnull
        public Secret build() {
            return new Secret(this);
        }
    }
}
