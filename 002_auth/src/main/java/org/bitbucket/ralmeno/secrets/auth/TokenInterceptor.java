/*
 * Replaces a target-account header with a JWT Authorization header on outgoing OkHttp calls. It
 * parses the account UUID from the header, fetches that account's shared secret through
 * SecretsService, and asks TokenHelper for a token bound to the method and path. It then forwards
 * the rewritten request down the chain. The reactive lookup runs blocking on the calling thread.
 * Failures along that path get a locally built plain-text response and never reach the network.
 */
package org.bitbucket.ralmeno.secrets.auth;

import io.atlassian.fugue.Either;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.bitbucket.ralmeno.secrets.SecretsService;
import org.bitbucket.ralmeno.secrets.auth.internal.Uuids;

import rx.Single;

public class TokenInterceptor implements Interceptor {
    /**
     * The header is read to choose the secret and is removed before the request is forwarded.
     */
    public static final String         TARGET_ACCOUNT            = "X-TARGET-ACCOUNT";
    public static final int            STATUS_FAILED_DEPENDENCY  = 424;
    /**
     * Codes 498 and 499 are not standard HTTP statuses; they only label this interceptor's own
     * failures.
     */
    public static final int            STATUS_INVALID_TOKEN      = 498;
    public static final int            STATUS_TOKEN_REQUIRED     = 499;
    public static final int            STATUS_UNAUTHORIZED       = 401;
    private static final String        MESSAGE_FAILED_DEPENDENCY = "Failed Dependency";
    private static final String        MESSAGE_INVALID_TOKEN     = "Invalid Token";
    private static final String        MESSAGE_TOKEN_REQUIRED    = "Token Required";
    private static final String        MESSAGE_UNAUTHORIZED      = "Unauthorized";
    private static final MediaType     MEDIA_TYPE                = MediaType.parse("text/plain");
    private final SecretsService       secretsService;
    private final TokenHelper          tokenHelper;
    private final String               serviceKey;


    public TokenInterceptor(TokenHelper tokenHelper, SecretsService secretsService, String serviceKey) {
        this.tokenHelper = tokenHelper;
        this.secretsService = secretsService;
        this.serviceKey = serviceKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        String rawTargetAccount = original.header(TARGET_ACCOUNT);

        if (rawTargetAccount == null) {
            // Without the header the call ends here with 499 and an empty body.
            return tokenRequired(original);
        }

        // A value that is not 38 characters long, or not a valid UUID inside its braces, throws
        // here. Nothing here catches it, so it leaves intercept as an exception rather than a
        // status response.
        UUID targetAccount = Uuids.fromBitbucketString(rawTargetAccount);
        // This blocks until the secret lookup and token creation have finished or failed.
        Either<Exception, Request> either = consumeSingle(
                authenticatedRequest(targetAccount, original));

        // Return an error or proceed
        if (either.isLeft()) {
            return clientError(original, either.left().get());
        }

        Request authenticated = either.right().get();
        // This is the only branch that sends anything over the network.
        return chain.proceed(authenticated);
    }

    private static Response clientError(Request request, Exception e) {
        Response.Builder response = defaultResponse(request);

        // For example, a missing secret gives 424 "Failed Dependency" with the body "Token
        // required error: No Shared Secret available".
        if (e instanceof InvalidTokenException) {
            response.code(STATUS_INVALID_TOKEN)
                    .message(MESSAGE_INVALID_TOKEN);
        } else if (e instanceof SharedSecretUnavailableException) {
            response.code(STATUS_FAILED_DEPENDENCY)
                    .message(MESSAGE_FAILED_DEPENDENCY);
        } else {
            // Any other runtime failure, such as one raised by the secrets service itself, becomes
            // 401.
            response.code(STATUS_UNAUTHORIZED)
                    .message(MESSAGE_UNAUTHORIZED);
        }

        return response
                .body(ResponseBody.create(MEDIA_TYPE,
                        String.format("Token required error: %s", e.getMessage())))
                .build();
    }

    private static Response.Builder defaultResponse(Request request) {
        // OkHttp's Response.Builder refuses to build without a request, protocol, code and
        // message, so every synthetic response starts here.
        return new Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(request);
    }

    private static Response tokenRequired(Request request) {
        return defaultResponse(request)
                .code(STATUS_TOKEN_REQUIRED)
                .message(MESSAGE_TOKEN_REQUIRED)
                .body(ResponseBody.create(MEDIA_TYPE, ""))
                .build();
    }

    /**
     * Create a new {@link Request} with an authentication header, based on the account UUID (to find
     * the SharedSecret).
     */
    private Single<Request> authenticatedRequest(UUID targetAccount, Request original) {
        // An empty Optional becomes SharedSecretUnavailableException. A left result from
        // createJwtToken is discarded by toOption and replaced with InvalidTokenException, so its
        // original cause does not reach the response. The path is the encoded path, without the
        // query string.
        return secretsService
                .getSecret(targetAccount)
                .flatMap(maybeSecret -> maybeSecret
                        .map(Single::just)
                        .orElseGet(() -> Single.error(new SharedSecretUnavailableException("No Shared Secret available"))))
                .flatMap(secret -> tokenHelper
                        .createJwtToken(original.method(), original.url().encodedPath(), secret, serviceKey)
                        .toOption()
                        .map(Single::just)
                        .getOr(() -> Single.error(new InvalidTokenException("No valid JWT token available"))))
                .map(token -> original
                        .newBuilder()
                        .addHeader("Authorization", "JWT " + token)
                        .removeHeader(TARGET_ACCOUNT)
                        .build());
    }

    /**
     * Given a single, consume its value inline. Success is a right value, and failure is an Exception
     * in the left.
     */
    private static <V> Either<Exception, V> consumeSingle(Single<V> single) {
        try {
            // An error signalled by the Single is rethrown here and is returned as a left value.
            return Either.right(single.toBlocking().value());
        } catch (RuntimeException e) {
            return Either.left(e);
        }
    }

    /**
     * This is a marker type that clientError maps to 424.
     */
    static class SharedSecretUnavailableException extends RuntimeException {
        SharedSecretUnavailableException(String message) {
            super(message);
        }
    }

    /**
     * This is a marker type that clientError maps to 498.
     */
    static class InvalidTokenException extends RuntimeException {
        InvalidTokenException(String message) {
            super(message);
        }
    }
}
