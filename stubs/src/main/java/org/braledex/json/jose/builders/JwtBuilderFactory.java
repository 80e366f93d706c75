// Stand-in for the maker's JOSE library: reads JWTs from their compact form (nimbus-jose-jwt parses them).
package org.braledex.json.jose.builders;

import com.nimbusds.jose.JWSObject;

import java.text.ParseException;

import org.braledex.json.jose.exceptions.InvalidJwtException;
import org.braledex.json.jose.jws.SignedJwt;

/**
 * Reads JWTs from their compact form.
 */
public class JwtBuilderFactory {

    /**
     * Reads a compact signed JWT.
     *
     * @param jwt the compact JWT
     * @param jwtClass the class of JWT expected; signed JWTs only
     * @param <T> the class of JWT expected
     * @return the JWT
     * @throws InvalidJwtException when the string is no signed JWT with JSON claims
     */
    public <T> T reconstruct(String jwt, Class<T> jwtClass) {
        try {
            return jwtClass.cast(new SignedJwt(JWSObject.parse(jwt)));
        } catch (ParseException | IllegalArgumentException e) {
            throw new InvalidJwtException("Not a signed JWT: " + e.getMessage(), e);
        }
    }
}
