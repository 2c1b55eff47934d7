/*
 * Checks that TokenHelper signs an HS256 JWT for one request with the account's shared secret. A
 * fixed clock lets the test assert the issue and expiry times exactly.
 */
package org.bitbucket.ralmeno.secrets.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.UUID;

import org.bitbucket.ralmeno.secrets.Secret;
import org.junit.jupiter.api.Test;

class TokenHelperTest {
    /**
     * 32 characters give a 256-bit key as UTF-8 bytes, which is long enough for HS256 signing.
     * TokenInterceptorTest reuses this value.
     */
    static final String SHARED_SECRET = "0123456789abcdef0123456789abcdef";

    @Test
    void createJwtTokenSignsTheRequestClaimsWithTheAccountSecret() throws Exception {
        Secret secret = Secret.builder()
                .accountId(UUID.randomUUID())
                .connectId("connect-1")
                .secret(SHARED_SECRET)
                .build();
        // The clock is fixed at epoch second 1000, and the expiry asserted below is 1180, so a
        // token lasts 180 seconds.
        TokenHelper helper = new TokenHelper(Clock.fixed(Instant.ofEpochSecond(1000), ZoneOffset.UTC));

        // getOrError gives the token, or fails the test with "no token" if the Either is a left.
        // The lowercase "get" still ends up in the hash as GET.
        String token = helper.createJwtToken("get", "/rest/api/1.0/projects", secret, "service-key").getOrError(() -> "no token");

        SignedJWT jwt = SignedJWT.parse(token);
        assertEquals(JWSAlgorithm.HS256, jwt.getHeader().getAlgorithm());
        assertTrue(jwt.verify(new MACVerifier(SHARED_SECRET)));
        JWTClaimsSet claims = jwt.getJWTClaimsSet();
        assertEquals(Instant.ofEpochSecond(1000), claims.getIssueTime().toInstant());
        assertEquals(Instant.ofEpochSecond(1180), claims.getExpirationTime().toInstant());
        assertEquals("connect-1", claims.getSubject());
        assertEquals("service-key", claims.getIssuer());
        // SHA-256 of "GET&/rest/api/1.0/projects&"
        assertEquals("3f8d8e1f1f71b0178fe751a70d01a115942a1bc4514e4eeb742f7c1e8b2d045f", claims.getStringClaim("qsh"));
    }
}
