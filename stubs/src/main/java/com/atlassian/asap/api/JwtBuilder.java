// Stand-in for the ASAP library's JwtBuilder, which no registry serves.
package com.atlassian.asap.api;

/**
 * Collects the key id, audience and issuer of a new Jwt.
 */
public final class JwtBuilder {
    private String keyId;
    private String audience;
    private String issuer;

    private JwtBuilder() {
    }

    public static JwtBuilder newJwt() {
        return new JwtBuilder();
    }

    public JwtBuilder keyId(String keyId) {
        this.keyId = keyId;
        return this;
    }

    public JwtBuilder audience(String audience) {
        this.audience = audience;
        return this;
    }

    public JwtBuilder issuer(String issuer) {
        this.issuer = issuer;
        return this;
    }

    public Jwt build() {
        return new Jwt(keyId, audience, issuer);
    }
}
