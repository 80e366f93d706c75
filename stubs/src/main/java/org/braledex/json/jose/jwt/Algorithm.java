// Stand-in for the maker's JOSE library: a JSON Web Algorithm.
package org.braledex.json.jose.jwt;

/**
 * A JSON Web Algorithm, such as a JWS signing algorithm.
 */
public interface Algorithm {
}
