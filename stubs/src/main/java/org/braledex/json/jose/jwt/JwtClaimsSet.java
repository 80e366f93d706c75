// Stand-in for the maker's JOSE library: the claims of a JWT.
package org.braledex.json.jose.jwt;

import java.util.Map;

import org.braledex.json.JsonValue;

/**
 * The claims of a JWT: a JSON object.
 */
public final class JwtClaimsSet {

    private final Map<String, Object> claims;

    public JwtClaimsSet(Map<String, Object> claims) {
        this.claims = claims;
    }

    /**
     * The claims as JSON text.
     */
    public String build() {
        return new JsonValue(claims).toString();
    }
}
