// Stand-in for the JWT library's JwtJsonBuilder, which no registry serves.
package com.atlassian.jwt.writer;

/**
 * Collects the claims of a JWT and gives them as a JSON object.
 */
public interface JwtJsonBuilder {
    JwtJsonBuilder issuedAt(long issuedAt);

    JwtJsonBuilder expirationTime(long expirationTime);

    JwtJsonBuilder subject(String subject);

    JwtJsonBuilder issuer(String issuer);

    /**
     * Sets the qsh claim, the hash of the canonical request.
     */
    JwtJsonBuilder queryHash(String queryHash);

    String build();
}
