/*
 * Every public operation goes through exchange, which calls send once or twice and returns the
 * status, headers and fully buffered body as a Reply; success then either raises failure or hands
 * the bytes to read for Jackson conversion. get turns 404 into null, remove accepts 404, and
 * obtain and the page iterator require a 2xx. Paging follows each JSON page's @odata.nextLink
 * until a page has none, and list drains bind. The element type comes from the subclass's generic
 * argument, resolved once in the constructor.
 */
package com.company.office365.outlook.gate;

import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.GenericTypeResolver;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The Graph calls of one object type on Spring's HTTP client with Jackson. A call carries the
 * bearer token of the OAuth2 gate unless its criteria are pre-authenticated; a 401 renews the
 * token once. A 403 is thrown as FORBIDDEN; other error statuses are returned where the callers
 * read them, or thrown with their code (404 ITEM_NOT_FOUND, 423 LOCKED, 429 THROTTLING).
 */
public abstract class AbstractOffice365Gate<T extends BaseResponse> implements Office365Gate<T> {

    /**
     * Shared by all gates and subclasses; unknown JSON properties are skipped, so extra fields in
     * a response do not break parsing.
     */
    protected static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Used for both the connect and the read timeout when the criteria leave them at zero or
     * below.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 60_000;

    private final SessionFactory<?, ?> sessionFactory;
    private final Class<?> type;

    protected AbstractOffice365Gate(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
        // Resolves T from the concrete subclass's declaration, e.g. a subclass extending
        // AbstractOffice365Gate<X> gives X; Spring returns null when the subclass leaves T
        // unbound.
        this.type = GenericTypeResolver.resolveTypeArgument(getClass(), AbstractOffice365Gate.class);
    }

    protected SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    protected ParameterizedTypeReference<T> getSingleTypeReference() {
        return ParameterizedTypeReference.forType(type);
    }

    /**
     * A finished response with its body read fully into memory, so the status can be checked after
     * the connection is done.
     */
    private record Reply(HttpStatusCode status, HttpHeaders headers, byte[] body) {
    }

    @Override
    public T get(GateCriteria criteria) {
        Reply reply = exchange(criteria);
        // A missing item is an ordinary outcome for get, so it returns null instead of
        // ITEM_NOT_FOUND; every other non-2xx still throws in success.
        if (reply.status().value() == HttpStatus.NOT_FOUND.value()) {
            return null;
        }
        return success(criteria, reply, type);
    }

    @Override
    public <R> ResponseEntity<R> get(GateCriteria criteria, ParameterizedTypeReference<R> reference) {
        // Unlike get, error statuses other than 403 come back inside the entity rather than as
        // exceptions, so the caller must check the status.
        return bodyExec(criteria, reference);
    }

    @Override
    public List<T> list(GateCriteria criteria) {
        List<T> items = new ArrayList<>();
        // Holds every page in memory before returning; bind lets a caller handle one page at a
        // time instead.
        for (IteratorGate<T> pages = bind(criteria); pages.hasNext(); ) {
            items.addAll(pages.next());
        }
        return items;
    }

    @Override
    public void remove(GateCriteria criteria) {
        Reply reply = exchange(criteria.setHttpMethod(HttpMethod.DELETE));
        // Deleting something already gone counts as done: a 404 passes silently alongside any 2xx.
        if (!reply.status().is2xxSuccessful() && reply.status().value() != HttpStatus.NOT_FOUND.value()) {
            throw failure(criteria, reply);
        }
    }

    @Override
    public T obtain(GateCriteria criteria) {
        // Like get, except that a 404 throws ITEM_NOT_FOUND instead of returning null.
        return success(criteria, exchange(criteria), type);
    }

    @Override
    public IteratorGate<T> bind(GateCriteria criteria) {
        return new IteratorGate<>() {
            // Starts as the caller's criteria; after each page it holds criteria built from the
            // next link URL alone, so the caller's parameters shape only the first request.
            private GateCriteria next = criteria;

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public List<T> next() {
                // A page is parsed as a tree so the link and the value array can be read
                // separately; a non-2xx page throws before next is reassigned, so calling next
                // again repeats the same request.
                JsonNode page = success(next, exchange(next), JsonNode.class);
                String nextLink = page.path("@odata.nextLink").asText(null);
                next = nextLink == null ? null : GateCriteria.create(nextLink);
                return MAPPER.convertValue(page.path("value"),
                        MAPPER.getTypeFactory().constructCollectionType(ArrayList.class, type));
            }
        };
    }

    /**
     * The response of any status other than 403, its body read as the given type.
     */
    protected <R> ResponseEntity<R> bodyExec(GateCriteria criteria, ParameterizedTypeReference<R> reference) {
        Reply reply = exchange(criteria);
        // Non-2xx bodies are read leniently: an error body that does not fit R becomes a null body
        // instead of a PARSE exception.
        return new ResponseEntity<>(read(reply.body(), reference.getType(), !reply.status().is2xxSuccessful()),
                reply.headers(), reply.status());
    }

    private <R> R success(GateCriteria criteria, Reply reply, Type bodyType) {
        if (!reply.status().is2xxSuccessful()) {
            throw failure(criteria, reply);
        }
        return read(reply.body(), bodyType, false);
    }

    private CommonException failure(GateCriteria criteria, Reply reply) {
        int status = reply.status().value();
        // Example: a 429 becomes THROTTLING with a message of "[429] " followed by the body and
        // the URI; a 400 or 500 falls to DEFAULT.
        ExceptionCode code = status == 404 ? ExceptionCode.ITEM_NOT_FOUND
                : status == 429 ? ExceptionCode.THROTTLING : status == 423 ? ExceptionCode.LOCKED : ExceptionCode.DEFAULT;
        return CommonException.newBuilder().setCode(code)
                .setMessage("[%s] %s: %s", status, new String(reply.body(), StandardCharsets.UTF_8), criteria.getUri()).build();
    }

    /**
     * The body as the type; an error body that is not of that form reads as null, any other
     * such body is a PARSE error.
     */
    @SuppressWarnings("unchecked")
    private <R> R read(byte[] body, Type bodyType, boolean lenient) {
        // A stream request wraps the raw bytes before the empty check, so an empty body gives an
        // empty stream rather than null.
        if (bodyType == InputStream.class) {
            return (R) new ByteArrayInputStream(body);
        }
        // A response with no body, such as a 204, gives null instead of a Jackson end-of-input
        // error.
        if (body.length == 0) {
            return null;
        }
        try {
            return MAPPER.readValue(body, MAPPER.constructType(bodyType));
        } catch (IOException ex) {
            if (lenient) {
                return null;
            }
            throw CommonException.newBuilder().setCode(ExceptionCode.PARSE).setCause(ex).build();
        }
    }

    private Reply exchange(GateCriteria criteria) {
        // Pre-authenticated criteria skip the token lookup and are sent with only their own
        // headers.
        OAuth2Gate oAuth2Gate = criteria.isPreAuthenticated() ? null
                : ((OutlookGateFactory) sessionFactory.getGateFactory()).getOAuth2Gate();
        Reply reply = send(criteria, oAuth2Gate == null ? null : oAuth2Gate.authorizationToken(false, criteria.getResource(), null));
        // One forced renewal per call: a second 401 is returned like any other error status.
        if (oAuth2Gate != null && reply.status().value() == HttpStatus.UNAUTHORIZED.value()) {
            reply = send(criteria, oAuth2Gate.authorizationToken(true, criteria.getResource(), null));
        }
        // Checked after the retry, so a 403 is thrown for every caller, even bodyExec, which
        // otherwise returns error statuses.
        if (reply.status().value() == HttpStatus.FORBIDDEN.value()) {
            throw CommonException.newBuilder().setCode(ExceptionCode.FORBIDDEN)
                    .setMessage("Access denied: %s", criteria.getUri()).build();
        }
        return reply;
    }

    private Reply send(GateCriteria criteria, String token) {
        // A new request factory and client are built for each send so that the criteria's own
        // timeouts apply.
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(criteria.getConnectTimeout() > 0 ? criteria.getConnectTimeout() : DEFAULT_TIMEOUT_MILLIS);
        requestFactory.setReadTimeout(criteria.getReadTimeout() > 0 ? criteria.getReadTimeout() : DEFAULT_TIMEOUT_MILLIS);
        RestClient.RequestBodySpec request = RestClient.builder().requestFactory(requestFactory).build()
                .method(criteria.getHttpMethod()).uri(toUri(criteria))
                .headers(headers -> {
                    // Criteria headers are set first, so the bearer token replaces any
                    // Authorization header they carry.
                    criteria.getHeaders().forEach(headers::set);
                    if (token != null) {
                        headers.setBearerAuth(token);
                    }
                });
        try {
            if (criteria.getBodyFormat() != null) {
                byte[] body = switch (criteria.getBodyFormat()) {
                    case OBJECT -> MAPPER.writeValueAsBytes(criteria.getBody());
                    case JSON -> ((String) criteria.getBody()).getBytes(StandardCharsets.UTF_8);
                    case FILE -> Files.readAllBytes(((File) criteria.getBody()).toPath());
                    case BYTE_ARRAY -> (byte[]) criteria.getBody();
                };
                // An explicit Content-Type in the criteria wins; otherwise only OBJECT is labelled
                // JSON and the other formats go as octet-stream.
                if (!criteria.getHeaders().containsKey(HttpHeaders.CONTENT_TYPE)) {
                    request.contentType(criteria.getBodyFormat() == BodyFormat.OBJECT
                            ? MediaType.APPLICATION_JSON : MediaType.APPLICATION_OCTET_STREAM);
                }
                request.body(body);
            }
            // The body is read completely inside the callback, before the response is released
            // when exchange returns.
            return request.exchange((req, res) -> new Reply(res.getStatusCode(), res.getHeaders(), res.getBody().readAllBytes()));
        } catch (IOException ex) {
            // Covers IOExceptions from building the body, such as an unreadable FILE.
            throw CommonException.build(ex);
        }
    }

    /**
     * The criteria's URI with its parameters; a URI that is not valid as it is gets encoded.
     */
    private static URI toUri(GateCriteria criteria) {
        URI base;
        try {
            // The URI is tried as it is first, so an already encoded link, such as a next link, is
            // not encoded twice.
            base = new URI(criteria.getUri());
        } catch (URISyntaxException ex) {
            // Example: a path with a space is rejected by new URI and comes back with the space as
            // %20.
            base = UriComponentsBuilder.fromUriString(criteria.getUri()).encode().build().toUri();
        }
        if (criteria.getParams().isEmpty()) {
            return base;
        }
        // The separator depends on an existing query: base "/items?a=1" with parameter b = "x y"
        // gives "/items?a=1&b=x%20y" once the trailing & is cut.
        StringBuilder query = new StringBuilder(base.toASCIIString()).append(base.getRawQuery() == null ? '?' : '&');
        criteria.getParams().forEach((name, value) -> query.append(encode(name)).append('=').append(encode(value)).append('&'));
        return URI.create(query.substring(0, query.length() - 1));
    }

    private static String encode(String value) {
        // URLEncoder encodes form-style and turns spaces into +; swapping + for %20 keeps them
        // spaces, while a literal + was already encoded as %2B and stays as it is.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
