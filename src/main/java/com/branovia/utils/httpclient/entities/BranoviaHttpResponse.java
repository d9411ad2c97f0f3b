package com.branovia.utils.httpclient.entities;

/**
 * The object represents an http response which holds whatever response this method was able to retrieve from the endpoint
 * and the status code of the response as received. Used to populate a response with the returned code from an http endpoint.
 * Generic objects are to be instantiated in order to translate the received body to whatever the user expects to receive.
 * @param <T> The object type expected as the response body. Any generic could be used here.
 */
public final class BranoviaHttpResponse<T> {

    private T body;
    private int statusCode;

    /**
     * Constructor used when there is no body to be received, must add the return code that has been received for this request.
     * @param statusCode the code that was returned from the target
     */
    public BranoviaHttpResponse(int statusCode) {
        setStatusCode(statusCode);
    }

    /**
     * Constructor used when there is a body that should be attached along with the response object as well as the return code that has been received for this request.
     * @param body The generic object that is used to populate the body
     * @param statusCode the code that was returned from the target
     */
    public BranoviaHttpResponse(T body, int statusCode) {
        setBody(body);
        setStatusCode(statusCode);
    }

    public T getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    private void setBody(T body) {
        this.body = body;
    }

    private void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BranoviaHttpResponse{");
        sb.append("body='").append(body).append('\'');
        sb.append(", code=").append(statusCode);
        sb.append('}');
        return sb.toString();
    }
}
