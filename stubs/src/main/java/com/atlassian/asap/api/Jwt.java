// Stand-in for the ASAP library's Jwt, which no registry serves: it keeps the values that
// JwtBuilder sets, so that the caller's AuthorizationHeaderGenerator can sign them.
package com.atlassian.asap.api;

/**
 * Unsigned ASAP token claims; made only through JwtBuilder.
 */
public class Jwt {
    private final String keyId;
    private final String audience;
    private final String issuer;

    Jwt(String keyId, String audience, String issuer) {
        this.keyId = keyId;
        this.audience = audience;
        this.issuer = issuer;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getAudience() {
        return audience;
    }

    public String getIssuer() {
        return issuer;
    }
}
