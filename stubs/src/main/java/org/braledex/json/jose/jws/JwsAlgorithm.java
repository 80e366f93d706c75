// Stand-in for the maker's JOSE library: the JWS signing algorithms (RSA, EC and HMAC).
package org.braledex.json.jose.jws;

import org.braledex.json.jose.jwt.Algorithm;

/**
 * The JWS signing algorithms, named as in the JWS "alg" header.
 */
public enum JwsAlgorithm implements Algorithm {
    HS256, HS384, HS512,
    RS256, RS384, RS512,
    PS256, PS384, PS512,
    ES256, ES384, ES512
}
