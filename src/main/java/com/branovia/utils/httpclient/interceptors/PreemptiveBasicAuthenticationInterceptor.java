package com.branovia.utils.httpclient.interceptors;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.annotation.Immutable;
import org.apache.http.protocol.HttpContext;

/**
 * Intercepting http requests in order to add an authorization/proxy-authorization header.
 * Will work in case either a proxy needs authentication or the host by itself is configured to
 * support authentication.
 */
@Immutable
public final class PreemptiveBasicAuthenticationInterceptor implements HttpRequestInterceptor {

    private final String encodedCredentials;
    private final boolean isProxy;

    /**
     * Constructor based loading of authentication attributes to intercept as headers in case authentication is needed.
     * @param userName username to be sent in the authentication
     * @param password password to be sent in the authentication
     * @param isProxy true iff authentication is related to a proxy configuration
     */
    public PreemptiveBasicAuthenticationInterceptor(String userName, String password, boolean isProxy) {
        this.isProxy = isProxy;
        this.encodedCredentials = Base64.encodeBase64String((userName + ":" + password).getBytes());
    }

    @Override
    public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
        httpRequest.addHeader(isProxy ? "Proxy-Authorization" : "Authorization", "Basic " + encodedCredentials);
    }
}
