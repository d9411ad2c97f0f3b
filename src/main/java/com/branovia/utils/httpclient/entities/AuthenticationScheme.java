package com.branovia.utils.httpclient.entities;

/**
 * This enum represents the available authentication schemes.
 */
public enum AuthenticationScheme {

    /**
     * Similar to {@link #ANY} except for that it will always send auth header on the first request to the URL.
     * This authentication will be done regardless of the authentication challenge.
     * In case your application fails properly to provide authentication challenge, you may choose to user this scheme rather that the {@link #ANY} schema.
     * Using this option decreases network overhead by avoiding calling twice for each http request, once without an authentication header and once with authentication header
     */
    PREEMPTIVE_BASIC,

    /**
     * This authentication scheme will perform authentication on the first authentication challenge response.
     * it will always send the first request without authentication header, and once the challenge has been returned from the server
     * it will resend the authentication with the credentials stored in {@link HttpClientAuthentication} class.
     */
    ANY,

    /**
     * This value means that no authentication will be used by the client.
     */
    NONE
}
