// Stand-in for the maker's JOSE library: a JSON Web Key (nimbus-jose-jwt parses it).
package org.braledex.json.jose.jwk;

import java.text.ParseException;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jwt.Algorithm;

/**
 * A JSON Web Key.
 */
public final class JWK {

    private final com.nimbusds.jose.jwk.JWK delegate;

    private JWK(com.nimbusds.jose.jwk.JWK delegate) {
        this.delegate = delegate;
    }

    /**
     * Reads a key from its JSON object.
     *
     * @param json the key's JSON object
     * @return the key
     * @throws IllegalArgumentException when the JSON is no key
     */
    public static JWK parse(JsonValue json) {
        try {
            return new JWK(com.nimbusds.jose.jwk.JWK.parse(json.asMap()));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a JWK: " + e.getMessage(), e);
        }
    }

    /**
     * Reads a key from JSON text.
     *
     * @param json the key's JSON text
     * @return the key
     * @throws IllegalArgumentException when the text is no key
     */
    public static JWK parse(String json) {
        return parse(JsonValue.parse(json));
    }

    public JsonValue toJsonValue() {
        return new JsonValue(delegate.toJSONObject());
    }

    /**
     * The JWS algorithm named by the key's "alg", or null when it has none.
     *
     * @throws IllegalArgumentException when "alg" names no JWS algorithm
     */
    public Algorithm getJwaAlgorithm() {
        return delegate.getAlgorithm() == null ? null : JwsAlgorithm.valueOf(delegate.getAlgorithm().getName());
    }

    /**
     * The nimbus-jose-jwt key this key hands on to.
     */
    public com.nimbusds.jose.jwk.JWK getDelegate() {
        return delegate;
    }
}
