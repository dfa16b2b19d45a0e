/*
 * Gets client-credentials tokens from the configured sign-in endpoint and caches them per
 * audience, so gate calls reuse one until it nears expiry. authorizationToken decides when to call
 * request, which posts the form (secret, or an assertion built by assertion) and records the token
 * value, its expiry and the roles read from its payload. hasPermission relies on that cache: it
 * first makes sure a Graph token exists, then reads its roles.
 */
package com.company.office365.outlook.gate;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.core.util.ProtobufUtil;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;

/**
 * App tokens of the request's client from the sign-in service (client credentials, with the
 * client secret or a client assertion signed by the client certificate), one per resource, kept
 * until they expire or are renewed.
 */
public class OAuth2Gate {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Taken off the reported lifetime so that a token is replaced a minute before it really
     * expires.
     */
    private static final long EXPIRY_MARGIN_MILLIS = 60_000;

    private record Token(String value, long expiresAt, List<String> roles) {
    }

    private final SessionFactory<?, ?> sessionFactory;
    /**
     * Keyed by audience: the resource as passed, or the Graph scheme and authority when none is
     * given.
     */
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();

    public OAuth2Gate(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * The token for the resource (Graph when null); force gets a new one.
     */
    public synchronized String authorizationToken(boolean force, String resource, String scope) {
        // Synchronized, so concurrent callers with a missing or expired token cause one sign-in
        // request and the later ones find the new entry.
        String audience = resource != null ? resource : graphResource();
        Token token = tokens.get(audience);
        if (force || token == null || token.expiresAt() < System.currentTimeMillis()) {
            // Without an explicit scope, audience X asks for scope X/.default.
            token = request(scope != null ? scope : audience + "/.default");
            tokens.put(audience, token);
        }
        return token.value();
    }

    /**
     * Whether the Graph token carries every one of the roles.
     */
    public boolean hasPermission(String... permissions) {
        // Called to fill or renew the Graph entry, so the lookup below finds a token.
        authorizationToken(false, null, null);
        // An empty role list, as when the payload could not be read, fails any requested
        // permission, while an empty argument list passes.
        return tokens.get(graphResource()).roles().containsAll(List.of(permissions));
    }

    private static String graphResource() {
        URI graph = URI.create(Office365Util.getGraphUrl());
        return graph.getScheme() + "://" + graph.getRawAuthority();
    }

    private Token request(String scope) {
        PrimaryProtocol.Request.Source source = ProtobufUtil.getSource(sessionFactory);
        // The login host is configurable with the public endpoint as default; the tenant comes
        // from the request's source.
        String url = String.join("/", ApplicationContextProvider.getProperty("office365.login.url", String.class,
                "https://login.microsoftonline.com"), source.getTenant(), "oauth2/v2.0/token");
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "client_credentials");
        form.add("client_id", source.getClientId());
        form.add("scope", scope);
        // Empty certificate bytes select the client secret; any certificate switches to a signed
        // assertion and no secret is sent.
        if (source.getClientCertificate().isEmpty()) {
            form.add("client_secret", source.getClientSecret());
        } else {
            form.add("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
            form.add("client_assertion", assertion(url, source));
        }
        JsonNode reply = RestClient.create().post().uri(url).contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(form).exchange((req, res) -> {
                    JsonNode body = MAPPER.readTree(res.getBody());
                    // The body is parsed before the status check, so a refusal carries the
                    // service's error JSON in its message.
                    if (!res.getStatusCode().is2xxSuccessful()) {
                        throw CommonException.build("Sign-in refused: %s", body);
                    }
                    return body;
                });
        String value = reply.path("access_token").asText();
        List<String> roles = new ArrayList<>();
        // A JWT has three dot-separated parts, the middle one a base64url payload whose roles
        // claim is read; any other shape keeps an empty role list.
        String[] parts = value.split("\\.");
        if (parts.length == 3) {
            try {
                MAPPER.readTree(Base64.getUrlDecoder().decode(parts[1])).path("roles").forEach(role -> roles.add(role.asText()));
            } catch (Exception ex) {
                // An unreadable payload is not fatal: the token is still used, only with no roles.
                CommonException.ignore(ex);
            }
        }
        // expires_in is in seconds and defaults to 3600, so expiresAt is now plus 3,600,000 minus
        // 60,000 milliseconds.
        return new Token(value, System.currentTimeMillis() + reply.path("expires_in").asLong(3600) * 1000 - EXPIRY_MARGIN_MILLIS, roles);
    }

    /**
     * A JWT for the token endpoint signed with the key of the client certificate (PKCS#12 without
     * a password), which names the certificate by its SHA-1 thumbprint.
     */
    private static String assertion(String audience, PrimaryProtocol.Request.Source source) {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // The keystore is opened with an empty password, and the first alias supplies both the
            // certificate and the key.
            keyStore.load(new ByteArrayInputStream(source.getClientCertificate().toByteArray()), new char[0]);
            String alias = keyStore.aliases().nextElement();
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            long now = System.currentTimeMillis() / 1000;
            String header = MAPPER.writeValueAsString(Map.of("alg", "RS256", "typ", "JWT",
                    "x5t", encoder.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()))));
            String payload = MAPPER.writeValueAsString(Map.of("aud", audience, "iss", source.getClientId(),
                    "sub", source.getClientId(), "jti", UUID.randomUUID().toString(), "nbf", now, "exp", now + 600));
            String unsigned = encoder.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                    + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign((PrivateKey) keyStore.getKey(alias, new char[0]));
            signature.update(unsigned.getBytes(StandardCharsets.UTF_8));
            // The compact form: base64url header, payload and RS256 signature joined by dots.
            return unsigned + "." + encoder.encodeToString(signature.sign());
        } catch (Exception ex) {
            throw CommonException.build("The client certificate cannot be used", ex);
        }
    }
}
