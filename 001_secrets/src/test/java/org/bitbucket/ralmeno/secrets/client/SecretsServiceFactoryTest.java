/*
 * Exercises the secrets client that SecretsServiceFactory builds, against a local MockWebServer.
 * Each test queues canned responses, calls the service, then checks the recorded requests and the
 * mapped results. The service helpers point the client at the server's "/api/" path, so every
 * expected request path starts there. The default header generator joins the token's issuer,
 * audience and key id instead of signing, so a test can compare the Authorization header exactly.
 * The server is started before each test and shut down after it, and the tracing instance is
 * closed at the same time.
 */
package org.bitbucket.ralmeno.secrets.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brave.Tracing;
import brave.http.HttpTracing;

import com.atlassian.asap.api.client.http.AuthorizationHeaderGenerator;
import com.atlassian.asap.api.exception.InvalidTokenException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.bitbucket.ralmeno.secrets.Secret;
import org.bitbucket.ralmeno.secrets.SecretsService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rx.Single;
import rx.schedulers.Schedulers;

class SecretsServiceFactoryTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final UUID ACCOUNT = UUID.randomUUID();

    /**
     * JUnit Jupiter makes a new instance of the class for each test method by default, so each
     * test gets its own server and tracing.
     */
    private final MockWebServer server = new MockWebServer();
    private final Tracing tracing = Tracing.newBuilder().build();

    @BeforeEach
    void start() throws Exception {
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
        tracing.close();
    }

    private SecretsService service(AuthorizationHeaderGenerator generator, int maxConcurrentRequests) {
        AsapProperties asap = AsapProperties.builder()
                .asapAudience("secrets-service")
                .asapIssuer("test-issuer")
                .asapKeyId("test-issuer/key")
                .asapAuthorizationHeaderGenerator(generator)
                .build();
        HttpProperties http = HttpProperties.builder()
                .secretsServiceUrl(server.url("/api/").uri())
                .connectTimeout(Duration.ofSeconds(5))
                .readTimeout(Duration.ofSeconds(5))
                .writeTimeout(Duration.ofSeconds(5))
                .idleTimeout(Duration.ofSeconds(30))
                .maxConcurrentRequests(maxConcurrentRequests)
                .userAgent("secrets-test")
                .build();
        return new SecretsServiceFactory(HttpTracing.create(tracing), MAPPER).createSecretsService(
                SecretsServiceProperties.builder().asapProperties(asap).httpProperties(http).build());
    }

    private SecretsService service(int maxConcurrentRequests) {
        // The fake signer gives "Bearer issuer|audience|keyId". With the settings above that is
        // "Bearer test-issuer|secrets-service|test-issuer/key", which the signing test expects.
        return service(jwt -> "Bearer " + jwt.getIssuer() + "|" + jwt.getAudience() + "|" + jwt.getKeyId(), maxConcurrentRequests);
    }

    private SecretsService service() {
        return service(4);
    }

    private static Secret secret() {
        return Secret.builder().accountId(ACCOUNT).connectId("connect-1").secret("s3cr3t").build();
    }

    @Test
    void saveSecretPostsTheSecretAsJsonUnderTheBasePath() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(204));

        service().saveSecret(secret()).await();

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/api/rest/1.0/secrets", request.getPath());
        // Comparing JSON trees rather than strings ignores field order and whitespace in the
        // posted body.
        assertEquals(MAPPER.readTree("{\"accountId\":\"" + ACCOUNT + "\",\"connectId\":\"connect-1\",\"secret\":\"s3cr3t\"}"),
                MAPPER.readTree(request.getBody().readUtf8()));
    }

    @Test
    void getSecretMapsOkNotFoundAndOtherStatuses() throws Exception {
        SecretsService service = service();
        // The three responses are served in order to the three getSecret calls below: 200 with a
        // body, then 404, then 500 with the reason phrase "Broken".
        server.enqueue(new MockResponse().setBody(
                "{\"accountId\":\"" + ACCOUNT + "\",\"connectId\":\"connect-1\",\"secret\":\"s3cr3t\"}"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(500).setStatus("HTTP/1.1 500 Broken"));

        Secret found = service.getSecret(ACCOUNT).toBlocking().value().orElseThrow();
        assertEquals(ACCOUNT, found.getAccountId());
        assertEquals("connect-1", found.getConnectId());
        assertEquals("s3cr3t", found.getSecret());
        assertEquals("/api/rest/1.0/secrets/" + ACCOUNT, server.takeRequest().getPath());

        // A 404 maps to an empty Optional rather than to an error.
        assertEquals(Optional.empty(), service.getSecret(ACCOUNT).toBlocking().value());

        // Any other status fails the Single with SecretsServiceException, which carries the status
        // code and the reason phrase from the status line.
        SecretsServiceException failure = assertThrows(SecretsServiceException.class,
                () -> service.getSecret(ACCOUNT).toBlocking().value());
        assertEquals(500, failure.getCode());
        assertEquals("Broken", failure.getReason());
    }

    @Test
    void deleteSecretSendsDeleteForTheAccount() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(204));

        service().deleteSecret(ACCOUNT).await();

        RecordedRequest request = server.takeRequest();
        assertEquals("DELETE", request.getMethod());
        assertEquals("/api/rest/1.0/secrets/" + ACCOUNT, request.getPath());
    }

    @Test
    void everyRequestIsSignedTracedAndNamedAndSigningFailuresFailTheCall() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(204));

        service().deleteSecret(ACCOUNT).await();

        RecordedRequest request = server.takeRequest();
        assertEquals("Bearer test-issuer|secrets-service|test-issuer/key", request.getHeader("Authorization"));
        // The configured agent is only a prefix, and OkHttp's own agent follows it after a space.
        assertTrue(request.getHeader("User-Agent").startsWith("secrets-test okhttp/"));
        // A B3 trace id on the wire shows that the client's calls go through Brave tracing.
        assertNotNull(request.getHeader("X-B3-TraceId"));

        // A generator that throws fails the call before anything is sent. The request count stays
        // at 1, which is the delete above, and the signing exception becomes the cause of
        // SecretsServiceClientException.
        SecretsService unsigned = service(jwt -> {
            throw new InvalidTokenException("no key");
        }, 4);
        SecretsServiceClientException failure = assertThrows(SecretsServiceClientException.class,
                () -> unsigned.saveSecret(secret()).await());
        assertInstanceOf(InvalidTokenException.class, failure.getCause());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    void aRequestWaitsWhileMaxConcurrentRequestsAreInFlight() throws Exception {
        // With one permit, the first lookup holds it while its response headers are delayed 2
        // seconds. The Single is cold, so each subscription below sends its own request, and
        // subscribeOn a new thread keeps both from blocking the test thread.
        Single<Optional<Secret>> lookup = service(1).getSecret(ACCOUNT).subscribeOn(Schedulers.newThread());
        server.enqueue(new MockResponse().setResponseCode(404).setHeadersDelay(2, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setResponseCode(404));

        Future<Optional<Secret>> first = lookup.toObservable().toBlocking().toFuture();
        // Waits until the first request reaches the server, so the second lookup starts while the
        // first still holds the only permit.
        server.takeRequest();
        Future<Optional<Secret>> second = lookup.toObservable().toBlocking().toFuture();

        // No second request arrives within 1 second, which is inside the first response's 2-second
        // delay. This shows the second request waits for the permit and is sent only after the
        // first response comes back.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        assertEquals(Optional.empty(), first.get());
        assertEquals(Optional.empty(), second.get());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    void settingsRejectAnUnsetFieldAtBuild() {
        // A builder with a required field left unset throws NullPointerException with the message
        // "builder.<field>": here the header generator, and for HTTP the connect timeout.
        NullPointerException asap = assertThrows(NullPointerException.class,
                () -> AsapProperties.builder().asapAudience("a").asapIssuer("i").asapKeyId("k").build());
        assertEquals("builder.asapAuthorizationHeaderGenerator", asap.getMessage());

        NullPointerException http = assertThrows(NullPointerException.class,
                () -> HttpProperties.builder().secretsServiceUrl(server.url("/").uri()).build());
        assertEquals("builder.connectTimeout", http.getMessage());
    }
}
