// Stand-in for the maker's JOSE library: checks JWS signatures (nimbus-jose-jwt does the work).
package org.braledex.json.jose.jws.handlers;

import com.nimbusds.jose.JWSObject;

/**
 * Checks the signature of a JWS.
 */
public interface SigningHandler {

    /**
     * Checks a signature.
     *
     * @param jws the parsed JWS
     * @return true when the signature is valid
     */
    boolean verify(JWSObject jws);
}
