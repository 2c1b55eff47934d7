// Stand-in for the JWT library's JwtWriter, which no registry serves.
package com.atlassian.jwt.writer;

/**
 * Signs the JSON claims of a JWT and gives the compact token.
 */
public interface JwtWriter {
    String jsonToJwt(String json);
}
