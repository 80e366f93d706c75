/*
 * Sends requests through ProofOfPossessionTokenFilter with a handler that records whatever request
 * it receives, then checks the status and the rewritten request. Requests whose content type is
 * application/jose carry a JWS whose payload replaces the entity and whose header fields become
 * HTTP headers. When a session restricted by a ProofOfPossessionTokenRestriction is named, the JWS
 * must verify with the session's key, name the request URL as aud and carry an unused nonce. The
 * restriction tests call isSatisfied directly and check its Java serialization, which depends on
 * the encryption key property, and its JSON form.
 */
package org.braledex.openam.dpro.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.iplanet.sso.SSOTokenManager;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jose.jwk.gen.OctetSequenceKeyGenerator;
import com.sun.identity.security.EncodeAction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.openam.core.guice.ServletContextCache;
import org.braledex.services.context.Context;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProofOfPossessionTest {

    /**
     * The aud header must equal this URL exactly, escaped path and query included; adding one
     * character makes it a different audience.
     */
    private static final String URL = "http://127.0.0.1:8080/am/json/users/alice%20smith?_queryFilter=mail%20eq%20%22a%26b%22";
    /**
     * The JWS payload; after a rewrite the handler receives these claims as JSON.
     */
    private static final Map<String, Object> CLAIMS = Map.of("userName", "demo");

    private final ProofOfPossessionTokenFilter filter = InjectorHolder.getInstance(ProofOfPossessionTokenFilter.class);
    private final SSOTokenManager sessions = InjectorHolder.getInstance(SSOTokenManager.class);
    private Request handled;
    /**
     * handled keeps the last request that got through the filter; null means the filter stopped
     * it.
     */
    private final Handler handler = (context, request) -> {
        handled = request;
        return Response.newResponsePromise(new Response(Status.OK));
    };

    @BeforeAll
    static void startWebApplication() {
        // A mocked servlet context with path /am is cached at start so the filter can resolve the
        // deployment path.
        ServletContext servletContext = mock(ServletContext.class);
        when(servletContext.getContextPath()).thenReturn("/am");
        new ServletContextCache().contextInitialized(new ServletContextEvent(servletContext));
        // Restriction serialization depends on this key; the serialization test switches it and
        // then restores this value.
        System.setProperty(EncodeAction.ENCRYPTION_KEY, "first key");
    }

    @Test
    void otherRequestsReachTheHandlerUnchanged() throws Exception {
        // Not an application/jose request, so the filter passes the very same object untouched.
        Request request = new Request().setUri(URL).setEntity("{\"a\":1}");
        request.getHeaders().put("Content-Type", "application/json");

        assertEquals(Status.OK, send(request));
        assertSame(request, handled);
        assertEquals("{\"a\":1}", handled.getEntity().getString());
    }

    @Test
    void signedRequestOfRestrictedSessionIsRewrittenOnceAndOnlyForItsAudience() throws Exception {
        ECKey key = new ECKeyGenerator(Curve.P_256).generate();
        // The session may only be used with requests signed by the private half of this public
        // key.
        String session = sessions.createSession(() -> "demo",
                new ProofOfPossessionTokenRestriction(JWK.parse(key.toPublicJWK().toJSONString())));
        // Header values map to HTTP: cty json becomes application/json, rev becomes If-Match, api
        // becomes Accept-API-Version.
        String first = sign(new ECDSASigner(key),
                Map.of("alg", "ES256", "aud", URL, "nonce", 1, "cty", "json", "rev", "3", "api", "resource=1.0"));

        // The session is found inside the Cookie header among other cookies.
        assertEquals(Status.OK, send(jose(first, "Cookie", "a=b; amSession=" + session)));
        assertEquals(CLAIMS, JsonValue.parse(handled.getEntity().getString()).asMap());
        assertEquals("application/json", handled.getHeaders().getFirst("Content-Type"));
        assertEquals("3", handled.getHeaders().getFirst("If-Match"));
        assertEquals("resource=1.0", handled.getHeaders().getFirst("Accept-API-Version"));

        handled = null;
        // The same JWT again reuses nonce 1, so it is forbidden and never reaches the handler.
        assertEquals(Status.FORBIDDEN, send(jose(first, "Cookie", "amSession=" + session)));
        assertNull(handled);

        // The audience differs by one trailing character; here the session is sent as an amSession
        // header instead of a cookie.
        String elsewhere = sign(new ECDSASigner(key), Map.of("alg", "ES256", "aud", URL + "x", "nonce", 5));
        assertEquals(Status.BAD_REQUEST, send(jose(elsewhere, "amSession", session)));
        // Nonce 5 is accepted here even though it came with the refused request above, so that
        // refusal did not record it; cty text/plain passes through as the Content-Type.
        String next = sign(new ECDSASigner(key), Map.of("alg", "ES256", "aud", URL, "nonce", 5, "cty", "text/plain"));
        assertEquals(Status.OK, send(jose(next, "amSession", session)));
        assertEquals("text/plain", handled.getHeaders().getFirst("Content-Type"));
    }

    @Test
    void badJwtsAreBadRequests() throws Exception {
        ECKey key = new ECKeyGenerator(Curve.P_256).generate();
        String session = sessions.createSession(() -> "demo",
                new ProofOfPossessionTokenRestriction(JWK.parse(key.toPublicJWK().toJSONString())));
        ECKey otherKey = new ECKeyGenerator(Curve.P_256).generate();
        // Signed by a key other than the session's, so verification fails.
        String signedByOther = sign(new ECDSASigner(otherKey), Map.of("alg", "ES256", "aud", URL, "nonce", 1));

        assertEquals(Status.BAD_REQUEST, send(jose(signedByOther, "amSession", session)));
        // Text that cannot be parsed as a JWT is also a bad request.
        assertEquals(Status.BAD_REQUEST, send(jose("not.a-jwt", "amSession", session)));
        // handled was never set in this test instance, so neither request got through.
        assertNull(handled);
    }

    @Test
    void requestWithoutSessionIsStillRewritten() throws Exception {
        // Signed by a random key and sent with no session, so there is no key to check against.
        String jwt = sign(new ECDSASigner(new ECKeyGenerator(Curve.P_256).generate()), Map.of("alg", "ES256"));

        // Still rewritten: payload as entity and the content type reset to application/json.
        assertEquals(Status.OK, send(jose(jwt, "Accept", "*/*")));
        assertEquals(CLAIMS, JsonValue.parse(handled.getEntity().getString()).asMap());
        assertEquals("application/json", handled.getHeaders().getFirst("Content-Type"));
    }

    @Test
    void restrictionRefusesExpiredUnknownCriticalAndOtherAlgorithm() throws Exception {
        // A 512-bit HMAC key declared for HS256 only.
        OctetSequenceKey key = new OctetSequenceKeyGenerator(512).algorithm(JWSAlgorithm.HS256).generate();
        ProofOfPossessionTokenRestriction restriction =
                new ProofOfPossessionTokenRestriction(JWK.parse(key.toJSONString()));
        MACSigner signer = new MACSigner(key);
        long now = System.currentTimeMillis();

        // Passes: the expiry is a minute ahead and every crit name, nonce and exp, is one the
        // restriction understands.
        assertTrue(satisfied(restriction, sign(signer,
                Map.of("alg", "HS256", "exp", now + 60000, "nonce", 1, "crit", List.of("nonce", "exp")))));
        // Expired one second ago.
        assertFalse(satisfied(restriction, sign(signer, Map.of("alg", "HS256", "exp", now - 1000))));
        // The critical header x is unknown to the restriction, so it is refused.
        assertFalse(satisfied(restriction, sign(signer, Map.of("alg", "HS256", "x", 1, "crit", List.of("x")))));
        // Signed with HS512 while the key is bound to HS256.
        assertFalse(satisfied(restriction, sign(signer, Map.of("alg", "HS512"))));
    }

    @Test
    void restrictionKeepsItsKeyThroughSerialization() throws Exception {
        // Round trip through Java serialization must give back the same key.
        JWK key = JWK.parse(new ECKeyGenerator(Curve.P_256).generate().toPublicJWK().toJSONString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new ProofOfPossessionTokenRestriction(key));
        }
        assertEquals(key.toJsonValue().asMap(), deserialize(bytes.toByteArray()).getConfirmationKey().toJsonValue()
                .asMap());
        // Reading with a different encryption key fails with IllegalStateException; the finally
        // block restores the first key for other tests.
        System.setProperty(EncodeAction.ENCRYPTION_KEY, "other key");
        try {
            assertThrows(IllegalStateException.class, () -> deserialize(bytes.toByteArray()));
        } finally {
            System.setProperty(EncodeAction.ENCRYPTION_KEY, "first key");
        }

        ObjectMapper mapper = new ObjectMapper();
        // Jackson writes the key under cnf and can read the restriction back.
        String json = mapper.writeValueAsString(new ProofOfPossessionTokenRestriction(key));
        assertEquals(key.toJsonValue().asMap(), JsonValue.parse(json).get("cnf").asMap());
        assertEquals(key.toJsonValue().asMap(), mapper.readValue(json, ProofOfPossessionTokenRestriction.class)
                .getConfirmationKey().toJsonValue().asMap());
    }

    private Status send(Request request) {
        // An empty context is enough; get waits for the response promise.
        return filter.filter(new Context() { }, request, handler).get().getStatus();
    }

    /**
     * Builds a JWS request to URL with application/jose content type plus one extra header, for
     * example a Cookie or amSession.
     */
    private static Request jose(String jwt, String header, String value) throws Exception {
        Request request = new Request().setUri(URL).setEntity(jwt);
        request.getHeaders().put("Content-Type", "application/jose; charset=UTF-8").put(header, value);
        return request;
    }

    private static String sign(JWSSigner signer, Map<String, Object> header) throws Exception {
        // The map becomes the protected header, so extra fields such as nonce, aud and rev are
        // signed along with CLAIMS.
        JWSObject jws = new JWSObject(JWSHeader.parse(new HashMap<>(header)), new Payload(CLAIMS));
        jws.sign(signer);
        return jws.serialize();
    }

    private static boolean satisfied(ProofOfPossessionTokenRestriction restriction, String jwt) {
        // Rebuilds the compact string as a SignedJwt, the type isSatisfied takes.
        return restriction.isSatisfied(new JwtBuilderFactory().reconstruct(jwt, SignedJwt.class));
    }

    private static ProofOfPossessionTokenRestriction deserialize(byte[] bytes) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (ProofOfPossessionTokenRestriction) in.readObject();
        }
    }
}
