// Stand-in for the JWT library's JsonSmartJwtJsonBuilder, which no registry serves: it hands the
// JSON on to json-smart.
package com.atlassian.jwt.core.writer;

import com.atlassian.jwt.writer.JwtJsonBuilder;

import net.minidev.json.JSONObject;

/**
 * JwtJsonBuilder over a json-smart JSONObject.
 */
public class JsonSmartJwtJsonBuilder implements JwtJsonBuilder {
    private final JSONObject claims = new JSONObject();

    @Override
    public JwtJsonBuilder issuedAt(long issuedAt) {
        claims.put("iat", issuedAt);
        return this;
    }

    @Override
    public JwtJsonBuilder expirationTime(long expirationTime) {
        claims.put("exp", expirationTime);
        return this;
    }

    @Override
    public JwtJsonBuilder subject(String subject) {
        claims.put("sub", subject);
        return this;
    }

    @Override
    public JwtJsonBuilder issuer(String issuer) {
        claims.put("iss", issuer);
        return this;
    }

    @Override
    public JwtJsonBuilder queryHash(String queryHash) {
        claims.put("qsh", queryHash);
        return this;
    }

    @Override
    public String build() {
        return claims.toJSONString();
    }
}
