package com.branovia.utils.httpclient.entities;

import org.apache.http.Header;

/**
 * The object represents the answer to a HEAD request: the headers the endpoint returned and the
 * status code of the response as received.
 */
public final class BranoviaHttpHeaderResponse {

    private final Header[] headers;
    private final int statusCode;

    /**
     * @param headers the headers that were returned from the target
     * @param statusCode the code that was returned from the target
     */
    public BranoviaHttpHeaderResponse(Header[] headers, int statusCode) {
        this.headers = headers;
        this.statusCode = statusCode;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
