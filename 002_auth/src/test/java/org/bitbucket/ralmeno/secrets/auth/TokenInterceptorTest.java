/*
 * Drives TokenInterceptor through a real OkHttpClient against a MockWebServer, using a
 * SecretsService whose getSecret answers from a lambda. When a request carries a braced account
 * UUID in the TARGET_ACCOUNT header, the interceptor looks up that account's secret. It then
 * replaces the header with a JWT Authorization header and sends the request on. When it cannot
 * make a token, it answers locally with a status code and the server receives nothing.
 */
package org.bitbucket.ralmeno.secrets.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.atlassian.fugue.Either;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.bitbucket.ralmeno.secrets.Secret;
import org.bitbucket.ralmeno.secrets.SecretsService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rx.Completable;
import rx.Single;

class TokenInterceptorTest {
    private static final UUID ACCOUNT = UUID.randomUUID();
    private static final Secret SECRET = Secret.builder()
            .accountId(ACCOUNT)
            .connectId("connect-1")
            .secret(TokenHelperTest.SHARED_SECRET)
            .build();

    private final MockWebServer server = new MockWebServer();

    @BeforeEach
    void start() throws Exception {
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    /**
     * A secrets service whose lookups answer with the given function.
     */
    private static SecretsService secrets(Function<UUID, Single<Optional<Secret>>> lookup) {
        // Saving and deleting throw, so a test fails if the interceptor ever calls them.
        return new SecretsService() {
            @Override
            public Single<Optional<Secret>> getSecret(UUID account) {
                return lookup.apply(account);
            }

            @Override
            public Completable saveSecret(Secret secret) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Completable deleteSecret(UUID account) {
                throw new UnsupportedOperationException();
            }
        };
    }

    private Response call(TokenHelper helper, SecretsService secrets, String targetAccount) throws Exception {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new TokenInterceptor(helper, secrets, "service-key"))
                .build();
        Request.Builder request = new Request.Builder().url(server.url("/rest/api/1.0/projects"));
        if (targetAccount != null) {
            request.header(TokenInterceptor.TARGET_ACCOUNT, targetAccount);
        }
        // The response is closed before it is returned. Its code and request can still be read,
        // but its body cannot.
        try (Response response = client.newCall(request.build()).execute()) {
            return response;
        }
    }

    @Test
    void swapsTheTargetAccountForAJwtAuthorization() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // The secret is found only for the matching account, so an account misread from the header
        // would give 424 instead of 200.
        SecretsService secrets = secrets(account -> Single.just(Optional.of(SECRET).filter(s -> s.getAccountId().equals(account))));

        // The header value is the account UUID wrapped in braces, e.g. "{" + uuid + "}".
        Response response = call(new TokenHelper(), secrets, "{" + ACCOUNT + "}");

        assertEquals(200, response.code());
        RecordedRequest sent = server.takeRequest();
        // The header uses the JWT scheme followed by the compact signed token.
        assertTrue(sent.getHeader("Authorization").startsWith("JWT eyJ"));
        // The target-account header is removed before the request goes out.
        assertNull(sent.getHeader(TokenInterceptor.TARGET_ACCOUNT));
    }

    @Test
    void answersLocallyWhenNoTokenCanBeMade() throws Exception {
        String target = "{" + ACCOUNT + "}";
        TokenHelper failingHelper = new TokenHelper() {
            @Override
            public Either<RuntimeException, String> createJwtToken(String httpMethod, String relativeUriPath,
                                                                   Secret secretKey, String serviceKey) {
                return Either.left(new RuntimeException("cannot sign"));
            }
        };

        // Each case maps to its own local status: no target header gives 499, a secret not found
        // gives 424, a failed lookup gives 401, and a signing failure gives 498.
        assertEquals(499, call(new TokenHelper(), secrets(account -> Single.just(Optional.of(SECRET))), null).code());
        assertEquals(424, call(new TokenHelper(), secrets(account -> Single.just(Optional.empty())), target).code());
        assertEquals(401, call(new TokenHelper(), secrets(account -> Single.error(new IllegalStateException("down"))), target).code());
        assertEquals(498, call(failingHelper, secrets(account -> Single.just(Optional.of(SECRET))), target).code());
        // None of the four calls reached the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    void rejectsATargetAccountThatIsNotABracedUuid() {
        SecretsService secrets = secrets(account -> Single.just(Optional.of(SECRET)));

        // A bare UUID and a braced 36-character string that is not a UUID both make the call throw
        // IllegalArgumentException instead of answering with a status.
        assertThrows(IllegalArgumentException.class, () -> call(new TokenHelper(), secrets, ACCOUNT.toString()));
        assertThrows(IllegalArgumentException.class, () -> call(new TokenHelper(), secrets, "{" + "x".repeat(36) + "}"));
    }
}
