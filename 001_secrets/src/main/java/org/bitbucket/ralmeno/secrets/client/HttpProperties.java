/*
 * Immutable HTTP connection settings for the secrets client: the base URL, four timeouts, a
 * concurrency limit and a user-agent string. SecretsServiceFactory reads them to configure the
 * HTTP client and Retrofit, and logs most of them when a service is created.
 */
package org.bitbucket.ralmeno.secrets.client;

import java.net.URI;
import java.time.Duration;
import java.util.Objects;

import javax.annotation.Nonnull;

public class HttpProperties {
    /**
     * Used as the Retrofit base URL, which Retrofit requires to end with "/"; endpoint paths such
     * as "rest/1.0/secrets" are resolved relative to it.
     */
    private final URI secretsServiceUrl;
    private final Duration connectTimeout;
    private final Duration readTimeout;
    private final Duration writeTimeout;
    private final Duration idleTimeout;
    /**
     * A plain int, so it is not null-checked and stays 0 if the builder setter is never called; no
     * range check is applied here.
     */
    private final int maxConcurrentRequests;
    /**
     * Handed to the HTTP client builder's userAgentPrefix setting.
     */
    private final String userAgent;

    /**
     * Every object-valued setting is required. build() throws NullPointerException with
     * "builder.<field>" for the first one left unset, checked in declaration order. With both
     * readTimeout and idleTimeout unset, the message names builder.readTimeout.
     */
    private HttpProperties(Builder builder) {
        this.secretsServiceUrl = Objects.requireNonNull(builder.secretsServiceUrl, "builder.secretsServiceUrl");
        this.connectTimeout = Objects.requireNonNull(builder.connectTimeout, "builder.connectTimeout");
        this.readTimeout = Objects.requireNonNull(builder.readTimeout, "builder.readTimeout");
        this.writeTimeout = Objects.requireNonNull(builder.writeTimeout, "builder.writeTimeout");
        this.idleTimeout = Objects.requireNonNull(builder.idleTimeout, "builder.idleTimeout");
        this.maxConcurrentRequests = builder.maxConcurrentRequests;
        this.userAgent = Objects.requireNonNull(builder.userAgent, "builder.userAgent");
    }

    public static Builder builder() {
        return new Builder();
    }

    public URI getSecretsServiceUrl() {
        return secretsServiceUrl;
    }

    public Duration getConnectTimeout() {
        return connectTimeout;
    }

    public Duration getReadTimeout() {
        return readTimeout;
    }

    public Duration getWriteTimeout() {
        return writeTimeout;
    }

    public Duration getIdleTimeout() {
        return idleTimeout;
    }

    public int getMaxConcurrentRequests() {
        return maxConcurrentRequests;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public static final class Builder {
        private URI secretsServiceUrl;
        private Duration connectTimeout;
        private Duration readTimeout;
        private Duration writeTimeout;
        private Duration idleTimeout;
        private int maxConcurrentRequests;
        private String userAgent;

        private Builder() {
        }

        /**
         * Setters reject an explicit null immediately and return the same builder for chaining; a
         * repeated call overwrites the earlier value.
         */
        @Nonnull
        public Builder secretsServiceUrl(@Nonnull URI secretsServiceUrl) {
            this.secretsServiceUrl = Objects.requireNonNull(secretsServiceUrl, "secretsServiceUrl");
            return this;
        }

        @Nonnull
        public Builder connectTimeout(@Nonnull Duration connectTimeout) {
            this.connectTimeout = Objects.requireNonNull(connectTimeout, "connectTimeout");
            return this;
        }

        @Nonnull
        public Builder readTimeout(@Nonnull Duration readTimeout) {
            this.readTimeout = Objects.requireNonNull(readTimeout, "readTimeout");
            return this;
        }

        @Nonnull
        public Builder writeTimeout(@Nonnull Duration writeTimeout) {
            this.writeTimeout = Objects.requireNonNull(writeTimeout, "writeTimeout");
            return this;
        }

        @Nonnull
        public Builder idleTimeout(@Nonnull Duration idleTimeout) {
            this.idleTimeout = Objects.requireNonNull(idleTimeout, "idleTimeout");
            return this;
        }

        /**
         * Accepts any int, including zero or negative values, without validation.
         */
        @Nonnull
        public Builder maxConcurrentRequests(int maxConcurrentRequests) {
            this.maxConcurrentRequests = maxConcurrentRequests;
            return this;
        }

        @Nonnull
        public Builder userAgent(@Nonnull String userAgent) {
            this.userAgent = Objects.requireNonNull(userAgent, "userAgent");
            return this;
        }

        @Nonnull
        public HttpProperties build() {
            return new HttpProperties(this);
        }
    }
}
