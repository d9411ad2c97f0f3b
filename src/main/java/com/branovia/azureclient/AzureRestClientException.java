/*
 * Unchecked exception for a failed Azure REST call that keeps the HTTP method, URI, status code
 * and response body for callers to inspect.
 */
package com.branovia.azureclient;

import java.net.URI;

public class AzureRestClientException extends RuntimeException {

    private static final long serialVersionUID = -7105973858631157267L;

    private final String method;
    private final URI uri;
    private final int statusCode;
    private final String responseContent;

    public AzureRestClientException(String method, URI uri, int statusCode, String responseContent) {
        // The message combines all four values, e.g. "Request to GET subscriptions failed: 403
        // denied".
        super(String.format("Request to %s %s failed: %d %s", method, uri, statusCode, responseContent));
        this.method = method;
        this.uri = uri;
        this.statusCode = statusCode;
        this.responseContent = responseContent;
    }

    public String getMethod() {
        return method;
    }

    public URI getUri() {
        return uri;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseContent() {
        return responseContent;
    }

}
