/*
 * Binds a session to one confirmation key (a JWK) and accepts a request only when it is a
 * SignedJwt whose signature verifies with that key. isSatisfied rejects non-JWT contexts, expired
 * requests, unknown critical headers and algorithm mismatches before it verifies the signature. It
 * also remembers the last JWT object that verified, so repeated checks of that same object skip
 * the rest of the work. The key is kept out of default serialization. Java serialization writes it
 * as encoded JSON after the default fields, and JSON mapping exposes it as a map under "cnf".
 */
package org.braledex.openam.dpro.session;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.iplanet.dpro.session.TokenRestriction;
import com.sun.identity.security.DecodeAction;
import com.sun.identity.security.EncodeAction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.AccessController;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.JwsHeader;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.Algorithm;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.Time;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restricts a session to requests that are signed JWTs verifiable with the session's confirmation key, so that
 * only the holder of the matching private key can have its requests accepted.
 */
public class ProofOfPossessionTokenRestriction implements TokenRestriction {

    private static final long serialVersionUID = 1L;
    private static final Logger DEBUG = LoggerFactory.getLogger(ProofOfPossessionTokenRestriction.class);

    /**
     * JWS header names allowed in a "crit" list; a critical header outside this set fails the
     * check, so ["exp"] passes while ["exp", "x"] fails.
     */
    private static final Set<String> UNDERSTOOD_HEADERS = CollectionUtils.asSet("nonce", "exp");

    private transient JWK confirmationKey;
    /**
     * Held by reference and compared with ==, so only the very same JWT object counts as cached.
     * Because it is transient, it is empty after deserialization, and the next request is verified
     * in full.
     */
    private transient SignedJwt lastVerifiedRequest;

    /**
     * Constructor to specify a confirmation key.
     * @param confirmationKey to bind to the session.
     */
    public ProofOfPossessionTokenRestriction(JWK confirmationKey) {
        this.confirmationKey = Reject.checkNotNull(confirmationKey);
    }

    @JsonCreator
    ProofOfPossessionTokenRestriction() {
        // For JSON deserialization
    }

    @Override
    public boolean isSatisfied(Object context) {
        if (!(context instanceof SignedJwt)) {
            DEBUG.error("ProofOfPossessionTokenRestriction: expected SignedJwt but got {}",
                    context == null ? "null" : context.getClass());
            return false;
        }

        SignedJwt jwt = (SignedJwt) context;

        JwsHeader header = jwt.getHeader();
        // The expiry is checked before the cached result so that an expired request is never accepted.
        long now = Time.currentTimeMillis();

        Number expiry = header.getParameter("exp", Number.class);
        // The exp value is compared directly with the current time in milliseconds, so it has to
        // be given in milliseconds; a JWT without exp does not expire here.
        if (expiry != null && now > expiry.longValue()) {
            DEBUG.debug("ProofOfPossessionTokenRestriction: request has expired");
            return false;
        }

        if (lastVerifiedRequest == jwt) {
            DEBUG.debug("ProofOfPossessionTokenRestriction: request is valid (cached)");
            return true;
        }

        // Reject the request if it marks as critical any header that is not understood here.
        if (jwt.getHeader().getCriticalHeaders() != null
                && !UNDERSTOOD_HEADERS.containsAll(jwt.getHeader().getCriticalHeaders())) {
            DEBUG.debug("ProofOfPossessionTokenRestriction: critical headers present that we do not understand: {}",
                    jwt.getHeader().getCriticalHeaders());
            return false;
        }

        // Enforce the signature algorithm from the JWK if the key includes it
        Algorithm expectedAlgorithm = confirmationKey.getJwaAlgorithm();
        JwsAlgorithm algorithm = jwt.getHeader().getAlgorithm();
        // If the key names no algorithm, the header algorithm is not checked and only the
        // signature verification below applies.
        if (expectedAlgorithm != null && expectedAlgorithm != algorithm) {
            DEBUG.debug("ProofOfPossessionTokenRestriction: incorrect signature algorithm. Expected {} but got {}",
                    expectedAlgorithm, algorithm);
            return false;
        }

        // A new verification handler is built from the confirmation key on each call that is not
        // answered from the cache.
        SigningHandler verificationHandler = new SigningManager().newVerificationHandler(confirmationKey);
        if (!jwt.verify(verificationHandler)) {
            DEBUG.debug("ProofOfPossessionTokenRestriction: invalid signature");
            return false;
        }

        // Only a JWT that has passed every check is cached, and it replaces the previous one.
        lastVerifiedRequest = jwt;
        DEBUG.debug("ProofOfPossessionTokenRestriction: all checks passed");
        return true;
    }

    @VisibleForTesting
    JWK getConfirmationKey() {
        return confirmationKey;
    }

    @JsonProperty("cnf")
    Map<String, Object> getConfirmationKeyJson() {
        return confirmationKey == null
                ? null
                : confirmationKey.toJsonValue().asMap();
    }

    void setConfirmationKeyJson(Map<String, Object> confirmationKey) {
        this.confirmationKey = JWK.parse(new JsonValue(confirmationKey));
    }

    /**
     * After the default non-transient fields, the key's JSON text is passed through EncodeAction
     * under doPrivileged and written with writeUTF; readObject has to read in this same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        String cnf = confirmationKey.toJsonValue().toString();
        String encryptedCnf = AccessController.doPrivileged(new EncodeAction(cnf));
        out.writeUTF(encryptedCnf);
    }

    /**
     * Mirrors writeObject: default fields first, then one UTF string that DecodeAction turns back
     * into the key's JSON text, which is parsed as a JWK.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String cnf = AccessController.doPrivileged(new DecodeAction(in.readUTF()));
        this.confirmationKey = JWK.parse(cnf);
    }
}
