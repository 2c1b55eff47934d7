/*
 * Builds a short-lived, HS256-signed JWT that ties a caller to one HTTP request. The issue time
 * comes from the injected clock, and the token expires three minutes later. The subject is the
 * secret's connect id, the issuer is the service key, and the request claims come from the method
 * and path. Failures while building the request claims come back as a left value instead of being
 * thrown.
 */
package org.bitbucket.ralmeno.secrets.auth;

import com.atlassian.jwt.SigningAlgorithm;
import com.atlassian.jwt.core.writer.JsonSmartJwtJsonBuilder;
import com.atlassian.jwt.core.writer.JwtClaimsBuilder;
import com.atlassian.jwt.core.writer.NimbusJwtWriterFactory;
import com.atlassian.jwt.httpclient.CanonicalHttpUriRequest;
import com.atlassian.jwt.writer.JwtJsonBuilder;

import io.atlassian.fugue.Either;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Instant;
import java.util.Collections;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.bitbucket.ralmeno.secrets.Secret;

public class TokenHelper {
    /**
     * This is the only source of "now" for both timestamps, so a fixed clock gives repeatable
     * tokens.
     */
    private final Clock clock;

    public TokenHelper() {
        this(Clock.systemUTC());
    }

    public TokenHelper(Clock clock) {
        this.clock = clock;
    }

    public Either<RuntimeException, String> createJwtToken(@Nonnull String httpMethod,
                                                           @Nonnull String relativeUriPath,
                                                           @Nonnull Secret secretKey,
                                                           @Nonnull String serviceKey) {
        // These checks fail fast with a NullPointerException that names the argument, before the
        // clock is read.
        Objects.requireNonNull(httpMethod, "httpMethod");
        Objects.requireNonNull(relativeUriPath, "relativeUriPath");
        Objects.requireNonNull(secretKey, "secretKey");
        Objects.requireNonNull(serviceKey, "serviceKey");

        final Instant now = clock.instant();

        final long issuedAt = now.getEpochSecond();
        // For example, if now is epoch second 1000, then iat is 1000 and exp is 1180.
        final long expiresAt = now.plusSeconds(180).getEpochSecond();

        JwtJsonBuilder jwtBuilder = new JsonSmartJwtJsonBuilder()
                .issuedAt(issuedAt)
                .expirationTime(expiresAt)
                .subject(secretKey.getConnectId())
                .issuer(serviceKey);

        try {
            // Only the method and path describe the request here, because the other two arguments
            // are null and an empty map.
            CanonicalHttpUriRequest canonical = new CanonicalHttpUriRequest(httpMethod, relativeUriPath, null, Collections.emptyMap());
            JwtClaimsBuilder.appendHttpRequestClaims(jwtBuilder, canonical);
        } catch (UnsupportedEncodingException | IllegalArgumentException | NoSuchAlgorithmException e) {
            // Checked exceptions are wrapped so the signature can stay an Either; the signing step
            // below sits outside this try.
            return Either.left(new RuntimeException(e));
        }

        return Either.right(
                new NimbusJwtWriterFactory()
                        .macSigningWriter(SigningAlgorithm.HS256, secretKey.getSecret())
                        .jsonToJwt(jwtBuilder.build()));
    }
}
