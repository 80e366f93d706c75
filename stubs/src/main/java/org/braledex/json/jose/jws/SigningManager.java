// Stand-in for the maker's JOSE library: makes signing handlers (nimbus-jose-jwt does the work).
package org.braledex.json.jose.jws;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;

import java.util.Set;

import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jws.handlers.SigningHandler;

/**
 * Makes signing handlers for keys.
 */
public class SigningManager {

    /**
     * Makes a handler that checks signatures with an RSA, EC or secret (HMAC) key. It checks the
     * signature alone: the names a JWS marks critical are left to the caller.
     *
     * @param key the key
     * @return the handler
     */
    public SigningHandler newVerificationHandler(JWK key) {
        return jws -> {
            Set<String> critical = jws.getHeader().getCriticalParams();
            try {
                return jws.verify(verifier(key.getDelegate(), critical == null ? Set.of() : critical));
            } catch (JOSEException e) {
                return false;
            }
        };
    }

    private static JWSVerifier verifier(com.nimbusds.jose.jwk.JWK key, Set<String> critical) throws JOSEException {
        if (key instanceof RSAKey) {
            return new RSASSAVerifier(((RSAKey) key).toRSAPublicKey(), critical);
        } else if (key instanceof ECKey) {
            return new ECDSAVerifier(((ECKey) key).toECPublicKey(), critical);
        } else if (key instanceof OctetSequenceKey) {
            return new MACVerifier(((OctetSequenceKey) key).toByteArray(), critical);
        }
        throw new JOSEException("Unsupported key type " + key.getKeyType());
    }
}
