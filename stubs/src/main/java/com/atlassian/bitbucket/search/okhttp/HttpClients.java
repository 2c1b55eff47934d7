// Stand-in for the HttpClients factory of a library that no registry serves: it hands the work on
// to OkHttp and to Brave's okhttp3 instrumentation.
package com.atlassian.bitbucket.search.okhttp;

import brave.http.HttpTracing;
import brave.okhttp3.TracingCallFactory;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.internal.Version;

/**
 * Builds traced OkHttp clients.
 */
public class HttpClients {
    private HttpClients() {
    }

    public static Builder builder(@Nonnull HttpTracing httpTracing) {
        return new Builder(Objects.requireNonNull(httpTracing, "httpTracing"));
    }

    public static final class Builder {
        private final HttpTracing httpTracing;
        private final OkHttpClient.Builder client = new OkHttpClient.Builder();
        private Duration idleTimeout = Duration.ofMinutes(5);
        private int maxIdleConnections = 5;
        private int maxConcurrentRequests;
        private String userAgentPrefix;

        private Builder(HttpTracing httpTracing) {
            this.httpTracing = httpTracing;
        }

        public Builder connectTimeout(@Nonnull Duration connectTimeout) {
            client.connectTimeout(connectTimeout);
            return this;
        }

        public Builder readTimeout(@Nonnull Duration readTimeout) {
            client.readTimeout(readTimeout);
            return this;
        }

        public Builder writeTimeout(@Nonnull Duration writeTimeout) {
            client.writeTimeout(writeTimeout);
            return this;
        }

        /**
         * How long an unused pooled connection is kept.
         */
        public Builder idleTimeout(@Nonnull Duration idleTimeout) {
            this.idleTimeout = Objects.requireNonNull(idleTimeout, "idleTimeout");
            return this;
        }

        public Builder maxIdleConnections(int maxIdleConnections) {
            this.maxIdleConnections = maxIdleConnections;
            return this;
        }

        /**
         * How many requests may wait for their response at once; 0 or less leaves them unlimited.
         */
        public Builder maxConcurrentRequests(int maxConcurrentRequests) {
            this.maxConcurrentRequests = maxConcurrentRequests;
            return this;
        }

        public Builder addInterceptor(@Nonnull Interceptor interceptor) {
            client.addInterceptor(interceptor);
            return this;
        }

        /**
         * Every request's User-Agent is this prefix followed by OkHttp's own agent.
         */
        public Builder userAgentPrefix(@Nonnull String userAgentPrefix) {
            this.userAgentPrefix = Objects.requireNonNull(userAgentPrefix, "userAgentPrefix");
            return this;
        }

        public Call.Factory build() {
            client.connectionPool(new ConnectionPool(maxIdleConnections, idleTimeout.toMillis(), TimeUnit.MILLISECONDS));
            if (maxConcurrentRequests > 0) {
                Semaphore permits = new Semaphore(maxConcurrentRequests, true);
                client.addInterceptor(chain -> {
                    permits.acquireUninterruptibly();
                    try {
                        return chain.proceed(chain.request());
                    } finally {
                        permits.release();
                    }
                });
            }
            if (userAgentPrefix != null) {
                String userAgent = userAgentPrefix + " " + Version.userAgent();
                client.addInterceptor(chain -> chain.proceed(
                        chain.request().newBuilder().header("User-Agent", userAgent).build()));
            }
            return TracingCallFactory.create(httpTracing, client.build());
        }
    }
}
