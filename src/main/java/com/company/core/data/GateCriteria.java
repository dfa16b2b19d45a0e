/*
 * Carries everything needed to send one HTTP request, filled through chained setters that each
 * return the same object. create sets only the URI. Until they are set, the method is GET, both
 * timeouts are 0, and the body, format, resource and session are null. Parameters and headers sit
 * in insertion-ordered maps, and toString gives a one-line summary of method, URI and parameters.
 */
package com.company.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpMethod;

/**
 * One HTTP request of a gate: the URI without its query, the query parameters, headers, body,
 * method, timeouts, and for a token the resource it is for. Setters change it in place; a header
 * or parameter set again replaces the earlier value.
 */
public class GateCriteria {

    private String uri;
    /**
     * LinkedHashMap keeps the order in which names were first set; setting a name again replaces
     * its value but keeps its original position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Object body;
    private BodyFormat bodyFormat;
    private HttpMethod httpMethod = HttpMethod.GET;
    private int connectTimeout;
    private int readTimeout;
    private String resource;
    private SessionFactory<?, ?> sessionFactory;
    private boolean preAuthenticated;

    public static GateCriteria create(String uri) {
        GateCriteria criteria = new GateCriteria();
        criteria.uri = uri;
        return criteria;
    }

    public GateCriteria setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public String getUri() {
        return uri;
    }

    public GateCriteria setParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    /**
     * The live map, not a copy: entries added or removed here change this request.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public GateCriteria setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Body and format are set together, so a later call replaces both.
     */
    public GateCriteria setBody(Object body, BodyFormat bodyFormat) {
        this.body = body;
        this.bodyFormat = bodyFormat;
        return this;
    }

    public Object getBody() {
        return body;
    }

    public BodyFormat getBodyFormat() {
        return bodyFormat;
    }

    public GateCriteria setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public GateCriteria setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public GateCriteria setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public GateCriteria setResource(String resource) {
        this.resource = resource;
        return this;
    }

    public String getResource() {
        return resource;
    }

    public GateCriteria setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
        return this;
    }

    public GateCriteria setPreAuthenticated(boolean preAuthenticated) {
        this.preAuthenticated = preAuthenticated;
        return this;
    }

    public boolean isPreAuthenticated() {
        return preAuthenticated;
    }

    @Override
    public String toString() {
        // For example, GET with uri /items and params {top=10} gives "GET /items {top=10}". With
        // no params it is just "GET /items", and an unset uri prints as null.
        return httpMethod + " " + uri + (params.isEmpty() ? "" : " " + params);
    }
}
