// Stand-in for the ASAP library's AuthorizationHeaderGenerator, which no registry serves. The
// library's caller hands in the implementation that signs the token.
package com.atlassian.asap.api.client.http;

import com.atlassian.asap.api.Jwt;
import com.atlassian.asap.api.exception.CannotRetrieveKeyException;
import com.atlassian.asap.api.exception.InvalidTokenException;

/**
 * Signs a Jwt and gives the value of an Authorization header that carries it.
 */
public interface AuthorizationHeaderGenerator {
    String generateAuthorizationHeader(Jwt jwt) throws InvalidTokenException, CannotRetrieveKeyException;
}
