// Stand-in for the maker's JOSE library: a signed JWT (nimbus-jose-jwt parses and checks it).
package org.braledex.json.jose.jws;

import com.nimbusds.jose.JWSObject;

import java.util.Map;

import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.JwtClaimsSet;

/**
 * A signed JWT in compact form: its header, its claims and its signature.
 */
public final class SignedJwt {

    private final JWSObject jws;
    private final JwsHeader header;
    private final JwtClaimsSet claimsSet;

    /**
     * Reads a parsed JWS.
     *
     * @param jws the JWS
     * @throws IllegalArgumentException when its algorithm is no JWS algorithm here or its payload no JSON object
     */
    public SignedJwt(JWSObject jws) {
        Map<String, Object> claims = jws.getPayload().toJSONObject();
        if (claims == null) {
            throw new IllegalArgumentException("The claims are no JSON object");
        }
        this.jws = jws;
        this.header = new JwsHeader(jws.getHeader().toJSONObject());
        this.claimsSet = new JwtClaimsSet(claims);
    }

    public JwsHeader getHeader() {
        return header;
    }

    public JwtClaimsSet getClaimsSet() {
        return claimsSet;
    }

    /**
     * Checks the signature.
     *
     * @param handler the handler holding the key
     * @return true when the signature is valid
     */
    public boolean verify(SigningHandler handler) {
        return handler.verify(jws);
    }
}
