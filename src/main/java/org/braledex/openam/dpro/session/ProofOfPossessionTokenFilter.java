/*
 * Intercepts HTTP requests whose body is a compact signed JWT sent as application/jose, checks
 * them against a restricted session, and forwards them with the JWT claims as the new body.
 * Requests of any other content type go straight to the next handler. For a JWT request the
 * session is found from the session cookie or a header with the same name. When that session is
 * restricted, the JWT audience must equal the URL the request reached, and its nonce must exceed
 * the one stored on the session, which is then advanced. Parse, header and session errors become
 * 400 responses, anything else 500.
 */
package org.braledex.openam.dpro.session;

import com.google.common.collect.ImmutableMap;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.session.util.RestrictedTokenContext;

import java.net.URISyntaxException;
import java.util.Map;

import javax.inject.Inject;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.MutableUri;
import org.braledex.http.header.ContentTypeHeader;
import org.braledex.http.header.MalformedHeaderException;
import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.exceptions.InvalidJwtException;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ForbiddenException;
import org.braledex.openam.core.guice.ServletContextCache;
import org.braledex.openam.headers.CookieUtilsWrapper;
import org.braledex.openam.services.baseurl.BaseURLProvider;
import org.braledex.openam.services.baseurl.BaseURLProviderFactory;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.StringUtils;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles signed JWT requests made with a proof-of-possession restricted session.
 * <p>
 * Processing consists of validating the request against the session to prevent replays, and rewriting the
 * request in the filter chain so that the JWT claims become the request body.
 */
public final class ProofOfPossessionTokenFilter implements Filter {

    private static final Logger DEBUG = LoggerFactory.getLogger(ProofOfPossessionTokenFilter.class);

    private static final ContentTypeHeader JSON_CONTENT_TYPE = ContentTypeHeader.valueOf("application/json");
    private static final String JOSE_CONTENT_TYPE = "application/jose";
    private static final String NONCE = "nonce";

    /**
     * Maps JOSE header parameter names to the HTTP request headers they overwrite when the body is
     * rewritten; a parameter that is absent or null in the JWT leaves the existing header alone.
     */
    private static final Map<String, String> TRUSTED_HEADERS = ImmutableMap.of(
            "rev", "If-Match",
            "api", "Accept-API-Version"
    );

    private final JwtBuilderFactory jwtBuilderFactory;
    private final SSOTokenManager ssoTokenManager;
    private final CookieUtilsWrapper cookieUtils;
    private final BaseURLProviderFactory baseURLProviderFactory;

    @Inject
    ProofOfPossessionTokenFilter(JwtBuilderFactory jwtBuilderFactory, SSOTokenManager ssoTokenManager,
                                 CookieUtilsWrapper cookieUtils, BaseURLProviderFactory baseURLProviderFactory) {
        this.jwtBuilderFactory = jwtBuilderFactory;
        this.ssoTokenManager = ssoTokenManager;
        this.cookieUtils = cookieUtils;
        this.baseURLProviderFactory = baseURLProviderFactory;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler handler) {
        try {
            if (!isJwtRequest(request)) {
                return handler.handle(context, request);
            }

            // The whole entity is read as one string and parsed as a signed JWT; a parse failure
            // reported as InvalidJwtException ends in a 400 response through the first catch
            // below.
            String jwtString = request.getEntity().getString();
            SignedJwt signedJwt = jwtBuilderFactory.reconstruct(jwtString, SignedJwt.class);
            // The session checks and the downstream call run inside this block, with the signed
            // JWT given as the restricted-token context.
            return RestrictedTokenContext.doUsing(signedJwt, () -> {
                SSOToken ssoToken = getSSOToken(request);
                // A null token means there is no session or it is not restricted; the JWT is then
                // unwrapped without audience or nonce checks.
                if (ssoToken != null) {
                    // The audience check runs before isReplay so that a request aimed at another
                    // URL is rejected before its nonce is stored on the session; in the other
                    // order a misdirected request would use up a nonce.
                    if (!isRequestValid(signedJwt, request, ssoToken)) {
                        return errorResponse(Status.BAD_REQUEST, new BadRequestException("invalid request"));
                    }
                    if (isReplay(signedJwt, ssoToken)) {
                        return errorResponse(Status.FORBIDDEN, new ForbiddenException("request replay detected"));
                    }
                }

                return handler.handle(context, rewriteRequestBody(signedJwt, request));
            });

        } catch (InvalidJwtException | MalformedHeaderException | SSOException e) {
            // Malformed JWTs, unparseable Content-Type headers and session lookup failures are
            // treated as client errors, and the exception is attached to the response as its
            // cause.
            DEBUG.debug("ProofOfPossessionTokenFilter: bad request: {}", e);
            return errorResponse(Status.BAD_REQUEST, e);

        } catch (Exception e) {
            DEBUG.error("ProofOfPossessionTokenFilter: unexpected error", e);
            return errorResponse(Status.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * A missing Content-Type header means the request is not a JWT request; otherwise the media
     * type is compared with application/jose ignoring case.
     */
    private boolean isJwtRequest(Request request) throws MalformedHeaderException {
        ContentTypeHeader contentType = request.getHeaders().get(ContentTypeHeader.class);

        return contentType != null && JOSE_CONTENT_TYPE.equalsIgnoreCase(contentType.getType());
    }

    private SSOToken getSSOToken(Request request) throws SSOException {
        // The session id comes from the first cookie with the configured session cookie name; when
        // there is no such cookie, a request header of that same name is read instead.
        Cookie sessionCookie = CollectionUtils.getFirstItem(request.getCookies().get(cookieUtils.getAmCookieName()));
        String tokenId;
        if (sessionCookie != null) {
            tokenId = sessionCookie.getValue();
        } else {
            tokenId = request.getHeaders().getFirst(cookieUtils.getAmCookieName());
        }

        // Without a token the request is passed on unchecked and left to the downstream handlers.
        if (tokenId == null) {
            DEBUG.debug("ProofOfPossessionTokenFilter: no ssotoken associated with request");
            return null;
        }

        SSOToken ssoToken = ssoTokenManager.retrieveValidTokenWithoutResettingIdleTime(tokenId);
        // Only restricted tokens are validated against the request.
        if (!ssoToken.isTokenRestricted()) {
            DEBUG.debug("ProofOfPossessionTokenFilter: SSOToken is not restricted");
            return null;
        }

        return ssoToken;
    }

    /**
     * Mutates and returns the same request: trusted JOSE parameters overwrite their HTTP headers,
     * Content-Type is set from the JWT header, and the entity is replaced by the JWT claims set.
     */
    private Request rewriteRequestBody(SignedJwt jwt, Request request) {
        // some JOSE header values are copied onto the corresponding request headers if present
        for (Map.Entry<String, String> trustedHeader : TRUSTED_HEADERS.entrySet()) {
            JsonValue header = jwt.getHeader().get(trustedHeader.getKey());
            if (header != null && header.isNotNull()) {
                request.getHeaders().put(trustedHeader.getValue(), header.getObject());
            }
        }
        String contentType = jwt.getHeader().getContentType();
        if (contentType != null) {
            // A bare subtype is qualified, so a content type of "json" becomes "application/json",
            // while "text/plain" is kept as it is.
            if (!contentType.contains("/")) {
                contentType = "application/" + contentType;
            }
            request.getHeaders().put(ContentTypeHeader.valueOf(contentType));
        } else {
            // Without a content type in the JWT header, the claims are labelled as JSON.
            request.getHeaders().put(JSON_CONTENT_TYPE);
        }

        return request.setEntity(jwt.getClaimsSet().build());
    }

    /**
     * Returns true only when the JWT "aud" header parses to exactly the URL built by
     * getExpectedUrl. A missing or non-string aud, an invalid URI or a failure reading the session
     * property all count as invalid rather than throwing.
     */
    private boolean isRequestValid(SignedJwt jwt, Request request, SSOToken ssoToken) {
        try {
            // The aud header must match the URL this request was made to
            MutableUri audience = MutableUri.uri(jwt.getHeader().getParameter("aud", String.class));

            MutableUri expected = getExpectedUrl(ssoToken, request);
            if (!expected.equals(audience)) {
                DEBUG.debug("ProofOfPossessionTokenFilter: audience does not match request: aud={}, req={}",
                        audience, expected);
                return false;
            }
        } catch (NullPointerException | ClassCastException | URISyntaxException | SSOException e) {
            DEBUG.debug("ProofOfPossessionTokenFilter: audience uri is invalid: {}", e.getMessage());
            return false;
        }

        DEBUG.debug("ProofOfPossessionTokenFilter: basic request checks passed");
        return true;
    }

    /**
     * Builds the URL the client should have signed: the root URL for the session's Organization
     * property, then the request path with the servlet context path removed, plus the request's
     * own query and fragment. For example, a request path "/openam/json/users" under context path
     * "/openam" adds "/json/users" after the root URL.
     */
    private MutableUri getExpectedUrl(SSOToken ssoToken, Request request) throws SSOException, URISyntaxException {
        BaseURLProvider baseURLProvider = baseURLProviderFactory.get(ssoToken.getProperty("Organization"));

        MutableUri requestUrl = request.getUri();
        String pathWithoutContext = requestUrl.getPath().substring(
                ServletContextCache.getStoredContext().getContextPath().length());
        MutableUri expectedUrl = MutableUri.uri(baseURLProvider.getRootURL(request) + pathWithoutContext);
        expectedUrl.setQuery(requestUrl.getQuery());
        expectedUrl.setFragment(requestUrl.getFragment());
        return expectedUrl;
    }

    /**
     * Nonces must strictly increase per session. With "5" stored, a request nonce of 5 is a
     * replay, while 6 is accepted and stored as "6". A session with no stored nonce compares
     * against Long.MIN_VALUE, so its first request passes unless its nonce is Long.MIN_VALUE
     * itself.
     */
    private boolean isReplay(SignedJwt jwt, SSOToken ssoToken) {
        try {
            long requestNonce = jwt.getHeader().getParameter(NONCE, Number.class).longValue();
            long sessionNonce = longValue(ssoToken.getProperty(NONCE));
            if (requestNonce <= sessionNonce) {
                return true;
            }
            // Storing the accepted nonce on the session makes a resend of this same JWT fail the
            // comparison above.
            ssoToken.setProperty(NONCE, Long.toString(requestNonce));
            return false;
        } catch (NullPointerException | ClassCastException e) {
            DEBUG.debug("ProofOfPossessionTokenFilter: invalid nonce in request JWT: {}", e.toString());
            // Default to a more safe state where we reject all these requests
            return true;
        } catch (SSOException e) {
            DEBUG.debug("ProofOfPossessionTokenFilter: error retrieving request count from ssotoken", e);
            return true;
        }
    }

    /**
     * Wraps a response with the given status and cause in an already completed promise; no
     * downstream handler is called.
     */
    private Promise<Response, NeverThrowsException> errorResponse(Status status, Exception cause) {
        return Response.newResponsePromise(new Response(status).setCause(cause));
    }

    /**
     * Blank values map to Long.MIN_VALUE, below every nonce a request can carry; any other value
     * must parse as a long.
     */
    private static long longValue(String value) {
        return StringUtils.isBlank(value) ? Long.MIN_VALUE : Long.parseLong(value);
    }
}
