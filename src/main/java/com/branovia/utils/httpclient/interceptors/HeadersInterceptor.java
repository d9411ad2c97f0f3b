package com.branovia.utils.httpclient.interceptors;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.annotation.Immutable;
import org.apache.http.protocol.HttpContext;

/**
 * Intercepting http requests in order to add the headers configured for the client to each of them.
 */
@Immutable
public final class HeadersInterceptor implements HttpRequestInterceptor {

    private final Map<String, String> headers;

    /**
     * @param headers header names and values to be added to every request
     */
    public HeadersInterceptor(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            httpRequest.addHeader(header.getKey(), header.getValue());
        }
    }
}
