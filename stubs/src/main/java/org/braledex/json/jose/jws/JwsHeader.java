// Stand-in for the maker's JOSE library: the JOSE header of a signed JWT.
package org.braledex.json.jose.jws;

import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;

/**
 * The JOSE header of a signed JWT: its algorithm and any other parameters.
 */
public final class JwsHeader {

    private final Map<String, Object> parameters;
    private final JwsAlgorithm algorithm;

    /**
     * Makes a header from its parameters.
     *
     * @param parameters the header's JSON object
     * @throws IllegalArgumentException when "alg" names no JWS algorithm
     */
    public JwsHeader(Map<String, Object> parameters) {
        this.parameters = parameters;
        this.algorithm = JwsAlgorithm.valueOf(String.valueOf(parameters.get("alg")));
    }

    public JwsAlgorithm getAlgorithm() {
        return algorithm;
    }

    /**
     * A parameter as a JSON value, the null value when the header has none.
     *
     * @param name the parameter's name
     * @return the value
     */
    public JsonValue get(String name) {
        return new JsonValue(parameters.get(name));
    }

    /**
     * A parameter of a given type.
     *
     * @param name the parameter's name
     * @param type its type
     * @param <T> its type
     * @return the value, or null when the header has none
     * @throws ClassCastException when the value is of another type
     */
    public <T> T getParameter(String name, Class<T> type) {
        return type.cast(parameters.get(name));
    }

    /**
     * The "cty" parameter, or null.
     */
    public String getContentType() {
        return getParameter("cty", String.class);
    }

    /**
     * The names the "crit" parameter lists, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public List<String> getCriticalHeaders() {
        return getParameter("crit", List.class);
    }
}
