// Stand-in for the JWT library's SigningAlgorithm, which no registry serves.
package com.atlassian.jwt;

/**
 * JWS algorithms a JwtWriter can sign with.
 */
public enum SigningAlgorithm {
    HS256
}
