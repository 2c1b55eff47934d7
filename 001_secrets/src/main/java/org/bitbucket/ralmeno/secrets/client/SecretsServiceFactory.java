/*
 * Builds SecretsService instances from SecretsServiceProperties. Each build creates an HTTP call
 * factory with the configured timeouts, concurrency limit, user agent and an interceptor that adds
 * an ASAP Authorization header. It wraps that factory in a Retrofit proxy of
 * SecretsServiceRestApi, using the held ObjectMapper for JSON and the RxJava adapter for Single
 * results. The tracing and ObjectMapper held by the factory are shared by every service it
 * creates.
 */
package org.bitbucket.ralmeno.secrets.client;

import brave.http.HttpTracing;

import com.atlassian.asap.api.Jwt;
import com.atlassian.asap.api.JwtBuilder;
import com.atlassian.asap.api.exception.CannotRetrieveKeyException;
import com.atlassian.asap.api.exception.InvalidTokenException;
import com.atlassian.bitbucket.search.okhttp.HttpClients;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.time.Duration;
import java.util.Objects;

import javax.annotation.Nonnull;

import okhttp3.Call;
import okhttp3.Interceptor;

import org.bitbucket.ralmeno.secrets.SecretsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class SecretsServiceFactory {
    private static final Logger log = LoggerFactory.getLogger(SecretsServiceFactory.class);

    /**
     * Passed to the HTTP client builder for request tracing.
     */
    private final HttpTracing httpTracing;
    private final ObjectMapper objectMapper;

    public SecretsServiceFactory(@Nonnull HttpTracing httpTracing,
                                 @Nonnull ObjectMapper objectMapper) {
        this.httpTracing = Objects.requireNonNull(httpTracing, "httpTracing");
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
    }

    /**
     * Each call builds a new call factory and Retrofit proxy.
     */
    public SecretsService createSecretsService(SecretsServiceProperties properties) {
        SecretsServiceRestApi secretsRestApi = createSecretsRestApi(properties.getAsapProperties(), properties.getHttpProperties());

        return new DefaultSecretsService(secretsRestApi);
    }

    private SecretsServiceRestApi createSecretsRestApi(AsapProperties asapProperties, HttpProperties httpProperties) {
        Duration connectTimeout = httpProperties.getConnectTimeout();
        Duration readTimeout = httpProperties.getReadTimeout();
        Duration writeTimeout = httpProperties.getWriteTimeout();
        Duration idleTimeout = httpProperties.getIdleTimeout();
        int maxConcurrentRequests = httpProperties.getMaxConcurrentRequests();

        Call.Factory callFactory = HttpClients.builder(httpTracing)
                .connectTimeout(connectTimeout)
                .readTimeout(readTimeout)
                .writeTimeout(writeTimeout)
                .idleTimeout(idleTimeout)
                .maxIdleConnections(5)
                .maxConcurrentRequests(maxConcurrentRequests)
                .addInterceptor(createAsapInterceptor(asapProperties))
                .userAgentPrefix(httpProperties.getUserAgent())
                .build();

        URI secretsServiceUrl = httpProperties.getSecretsServiceUrl();
        // Logs the effective settings once per created service; the ASAP values are not logged.
        log.info("Secrets client configuration: {}, connect timeout: {}, read timeout: {}, write timeout: {}, idle timeout: {}, max concurrent connections: {}",
                secretsServiceUrl,
                connectTimeout,
                readTimeout,
                writeTimeout,
                idleTimeout,
                maxConcurrentRequests);

        // toASCIIString percent-encodes any non-ASCII characters before Retrofit parses the base
        // URL; Retrofit rejects a base URL whose path does not end in "/".
        return new Retrofit.Builder()
                .baseUrl(secretsServiceUrl.toASCIIString())
                .callFactory(callFactory)
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(SecretsServiceRestApi.class);
    }

    /**
     * The lambda runs for every request, so each call gets a freshly generated header rather than
     * a cached one.
     */
    private Interceptor createAsapInterceptor(AsapProperties asapProperties) {
        return chain -> chain.proceed(
                chain.request()
                        .newBuilder()
                        .addHeader("Authorization", generateJwtHeader(asapProperties))
                        .build());
    }

    /**
     * A new JWT is built on each call from the key id, audience and issuer. The generator's token
     * and key exceptions are wrapped in SecretsServiceClientException, which then propagates out
     * of the request made through the interceptor.
     */
    private String generateJwtHeader(AsapProperties asapProperties) {
        Jwt jwt = JwtBuilder.newJwt()
                .keyId(asapProperties.getAsapKeyId())
                .audience(asapProperties.getAsapAudience())
                .issuer(asapProperties.getAsapIssuer())
                .build();

        try {
            return asapProperties.getAsapAuthorizationHeaderGenerator().generateAuthorizationHeader(jwt);
        } catch (InvalidTokenException | CannotRetrieveKeyException e) {
            throw new SecretsServiceClientException("Failed to apply ASAP authorization header", e);
        }
    }
}
