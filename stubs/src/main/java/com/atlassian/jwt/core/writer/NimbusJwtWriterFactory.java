// Stand-in for the JWT library's NimbusJwtWriterFactory, which no registry serves: it hands the
// signing on to nimbus-jose-jwt.
package com.atlassian.jwt.core.writer;

import com.atlassian.jwt.SigningAlgorithm;
import com.atlassian.jwt.writer.JwtWriter;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;

/**
 * Makes JwtWriters that sign with nimbus-jose-jwt.
 */
public class NimbusJwtWriterFactory {

    /**
     * The writer signs a compact JWS keyed by the secret's UTF-8 bytes; a secret too short for the
     * algorithm fails with IllegalStateException when it signs.
     */
    public JwtWriter macSigningWriter(SigningAlgorithm algorithm, String sharedSecret) {
        JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.parse(algorithm.name()))
                .type(JOSEObjectType.JWT)
                .build();
        return json -> {
            JWSObject jws = new JWSObject(header, new Payload(json));
            try {
                jws.sign(new MACSigner(sharedSecret));
            } catch (JOSEException e) {
                throw new IllegalStateException(e);
            }
            return jws.serialize();
        };
    }
}
