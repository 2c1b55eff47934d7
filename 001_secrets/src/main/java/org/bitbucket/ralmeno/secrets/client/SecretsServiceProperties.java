/*
 * Groups the ASAP and HTTP settings that SecretsServiceFactory needs to create one SecretsService,
 * assembled through the nested Builder.
 */
package org.bitbucket.ralmeno.secrets.client;

import javax.annotation.Nonnull;

public class SecretsServiceProperties {
    private final AsapProperties asapProperties;
    private final HttpProperties httpProperties;

    private SecretsServiceProperties(Builder builder) {
        this.asapProperties = builder.asapProperties;
        this.httpProperties = builder.httpProperties;
    }

    public static Builder builder() {
        return new SecretsServiceProperties.Builder();
    }

    /**
     * Read by SecretsServiceFactory to build the Authorization interceptor.
     */
    public AsapProperties getAsapProperties() {
        return asapProperties;
    }

    /**
     * Read by SecretsServiceFactory for the base URL, timeouts, concurrency limit and user agent.
     */
    public HttpProperties getHttpProperties() {
        return httpProperties;
    }

    public static final class Builder {
        private AsapProperties asapProperties;
        private HttpProperties httpProperties;

        private Builder() {
        }

        /**
         * Setters return the same builder for chaining; a repeated call replaces the earlier
         * group.
         */
        @Nonnull
        public Builder asapProperties(@Nonnull AsapProperties asapProperties) {
            this.asapProperties = asapProperties;
            return this;
        }

        @Nonnull
        public Builder httpProperties(@Nonnull HttpProperties httpProperties) {
            this.httpProperties = httpProperties;
            return this;
        }

        @Nonnull
        public SecretsServiceProperties build() {
            return new SecretsServiceProperties(this);
        }
    }
}
